/*
 * Drives SuppliesStateLoader against a local PrinterStandIn SNMP agent seeded with supply rows,
 * and checks the SuppliesState it reports. Each test builds a MIB map, then load starts the agent,
 * points the loader at it through the com.hp.esupplies.snmp.port system property, and pumps the
 * main looper until one listener callback arrives. When a test has bound the relay socket before
 * calling load, traffic goes through relayTo, which sends the agent's first reply twice. tearDown
 * closes the agent and relay and clears the property so no test sees another test's port.
 */
package com.hp.esupplies.supplyState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hp.eprint.standin.printer.PrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SuppliesStateLoaderTest {
    /**
     * Column prefixes for supply rows; supply appends the row index, so row 2's level key is LEVEL
     * followed by 2.
     */
    private static final String DESCRIPTION = "1.3.6.1.2.1.43.11.1.1.6.1.";
    private static final String TYPE = "1.3.6.1.2.1.43.11.1.1.5.1.";
    private static final String CAPACITY = "1.3.6.1.2.1.43.11.1.1.8.1.";
    private static final String LEVEL = "1.3.6.1.2.1.43.11.1.1.9.1.";

    /**
     * Set by load; stays null in a test that fails before load runs, hence the null check in
     * tearDown.
     */
    private PrinterStandIn agent;
    /**
     * Null unless a test binds it before load, which makes load route the loader through relayTo.
     */
    private DatagramSocket relay;

    @After
    public void tearDown() {
        if (agent != null) {
            agent.close();
        }
        if (relay != null) {
            // Closing the relay makes the relay thread's blocked receive throw, which is the only
            // way its loop ends.
            relay.close();
        }
        // Cleared so the next test's loader does not pick up this test's port.
        System.clearProperty("com.hp.esupplies.snmp.port");
    }

    private SuppliesState load(Map<String, Object> mib) throws Exception {
        agent = new PrinterStandIn().putSnmp(mib).start();
        // relayTo can only run here, after the agent has started, because it needs the agent's
        // port to forward to.
        System.setProperty("com.hp.esupplies.snmp.port", String.valueOf(relay != null ? relayTo(agent.getSnmpPort()) : agent.getSnmpPort()));
        // Shared with the listener; holds either the SuppliesState or the string "failed", so the
        // two outcomes can be told apart.
        final List<Object> result = new ArrayList<>();
        SuppliesStateLoader loader = new SuppliesStateLoader();
        loader.setEventListener(new SuppliesStateLoader.ILoadingEventListener() {
            @Override
            public void suppliesStateLoaderDidFinishLoadingState(SuppliesState aState) {
                result.add(aState);
            }

            @Override
            public void suppliesStateLoaderDidFailLoadingState() {
                result.add("failed");
            }
        });
        // no print queue name: only the SNMP provider runs
        loader.startLoadSupplyInfo("printer.local", null, new InetAddress[] { InetAddress.getByName("127.0.0.1") }, "SNMP");
        // Polls for up to 20 seconds: idling the Robolectric main looper runs anything posted to
        // it, and the sleep gives the loader's background work time between rounds.
        long end = System.currentTimeMillis() + 20000;
        while (result.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Exactly one callback is required: a timeout leaves the list empty and a second callback
        // makes it two, and both fail here.
        assertEquals(1, result.size());
        // A failure callback comes back as null, which reportsFailureWhenNoPrinterAnswers checks
        // for.
        return result.get(0) instanceof SuppliesState ? (SuppliesState) result.get(0) : null;
    }

    /** Passes requests on to the agent and sends its first reply twice. */
    private int relayTo(final int agentPort) throws IOException {
        // Separate socket for the agent side, so the agent's replies come back to this thread
        // rather than to the loader.
        final DatagramSocket upstream = new DatagramSocket();
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            try {
                // Each turn carries one request and one reply; n counts turns so only the first
                // reply is doubled.
                for (int n = 0; ; n++) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    relay.receive(packet);
                    // The loader's address is kept before the packet is readdressed to the agent.
                    SocketAddress client = packet.getSocketAddress();
                    packet.setSocketAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), agentPort));
                    upstream.send(packet);
                    // receive uses the packet's current length as its capacity, which after the
                    // send is the request's length; without this reset a longer reply would be cut
                    // short.
                    packet.setLength(buffer.length);
                    upstream.receive(packet);
                    packet.setSocketAddress(client);
                    relay.send(packet);
                    if (n == 0) {
                        relay.send(packet);
                    }
                }
            } catch (IOException e) {
                upstream.close();
            }
        });
        // A daemon thread blocked in receive does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return relay.getLocalPort();
    }

    /**
     * Puts the four column values of one supply row, keyed by prefix plus index.
     */
    private static void supply(Map<String, Object> mib, int index, String description, int type, int capacity, int level) {
        mib.put(DESCRIPTION + index, description);
        mib.put(TYPE + index, type);
        mib.put(CAPACITY + index, capacity);
        mib.put(LEVEL + index, level);
    }

    @Test
    public void readsInkLevelsFromThePrinterMibOverSnmp() throws Exception {
        Map<String, Object> mib = new LinkedHashMap<>();
        supply(mib, 1, "Black Cartridge", 6, 100, 40);
        supply(mib, 2, "Cyan Cartridge", 6, 200, 50);
        // A key outside the four supply prefixes, placed after the rows in insertion order.
        mib.put("1.3.6.1.2.1.43.12.1.1.4.1.1", "after the table");

        SuppliesState state = load(mib);

        assertNotNull(state);
        assertEquals("SNMP", state.getProtocol());
        List<SupplyLevelInfo> levels = new ArrayList<>(state.getLevelsInfo());
        assertEquals(2, levels.size());
        // The test does not fix the order of the levels, so the black row is picked by its name.
        SupplyLevelInfo black = levels.get(0).getSupplyName().startsWith("Black") ? levels.get(0) : levels.get(1);
        assertEquals(40, black.getCurrentLevel());
        assertEquals(100, black.getHighLevel());
        // Supply type 6 is reported as "inkCartridge".
        assertEquals("inkCartridge", black.getSupplyType());
    }

    @Test
    public void skipsALateCopyOfAnEarlierReply() throws Exception {
        Map<String, Object> mib = new LinkedHashMap<>();
        supply(mib, 1, "Black Cartridge", 6, 100, 40);
        mib.put("1.3.6.1.2.1.43.12.1.1.4.1.1", "after the table");
        // the first reply comes twice, so its copy is waiting when the next request goes out
        relay = new DatagramSocket(0, InetAddress.getLoopbackAddress());

        SuppliesState state = load(mib);

        assertNotNull(state);
        // The duplicated reply adds no second row: one row with level 40 remains.
        assertEquals(1, state.getLevelsInfo().size());
        assertEquals(40, state.getLevelsInfo().iterator().next().getCurrentLevel());
    }

    @Test
    public void skipsUnsupportedSuppliesAndTakesLevelsAboveCapacityAsPercent() throws Exception {
        Map<String, Object> mib = new LinkedHashMap<>();
        // Row with type 4; the assertions expect it to be left out.
        supply(mib, 1, "Waste Toner Box", 4, 100, 10);
        // Capacity -2 is below level 70, so the result has a high level of 100 and a current level
        // of 70, the level taken as a percent.
        supply(mib, 2, "Magenta Toner", 3, -2, 70);
        mib.put("1.3.6.1.2.1.43.12.1.1.4.1.1", "after the table");

        SuppliesState state = load(mib);

        assertNotNull(state);
        List<SupplyLevelInfo> levels = new ArrayList<>(state.getLevelsInfo());
        assertEquals(1, levels.size());
        assertTrue(levels.get(0).getSupplyName().startsWith("Magenta"));
        assertEquals(100, levels.get(0).getHighLevel());
        assertEquals(70, levels.get(0).getCurrentLevel());
    }

    @Test
    public void reportsFailureWhenNoPrinterAnswers() throws Exception {
        // With an empty MIB the loader reports failure, and load turns that into null.
        assertEquals(null, load(new LinkedHashMap<String, Object>()));
    }
}
