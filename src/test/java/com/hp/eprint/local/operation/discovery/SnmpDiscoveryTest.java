package com.hp.eprint.local.operation.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.hp.android.print.printer.PrinterStatus;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.standin.printer.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SnmpDiscoveryTest {

    /** Sends the discovery's status query to the printer stand-in on loopback and hands back its reply. */
    private static LocalPrinter discover(Map<String, Object> mib) throws Exception {
        SnmpDiscovery discovery = new SnmpDiscovery(RuntimeEnvironment.getApplication());
        // Both the agent and the socket are closed even when receive times out, so a failed test
        // leaves neither open.
        try (PrinterStandIn agent = new PrinterStandIn().putSnmp(mib).start(); DatagramSocket socket = discovery.createSocket()) {
            // Without a timeout, a missing reply would block the test for good; with it, receive
            // throws after 5 seconds.
            socket.setSoTimeout(5000);
            // Only the first query is sent, readdressed to the agent's port on loopback.
            DatagramPacket query = discovery.createQueryPackets()[0];
            query.setAddress(InetAddress.getByName("127.0.0.1"));
            query.setPort(agent.getSnmpPort());
            socket.send(query);
            // The socket cuts a reply longer than 2048 bytes to that length.
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            socket.receive(reply);
            return discovery.parseResponse(reply);
        }
    }

    private static Map<String, Object> printer(String deviceId, int deviceStatus) {
        Map<String, Object> mib = new LinkedHashMap<>();
        // The value at this key comes back as the printer's domain.
        mib.put("1.3.6.1.2.1.1.5.0", "NPI3F2A1B");
        // A status of 2 maps to ONLINE and 5 maps to BUSY in the tests below.
        mib.put("1.3.6.1.2.1.25.3.2.1.5.1", deviceStatus);
        mib.put("1.3.6.1.2.1.25.3.5.1.1.1", 3);
        mib.put("1.3.6.1.2.1.25.3.5.1.2.1", new byte[] { 0 });
        // The MFG field must be HP for a printer to be returned, and MDL becomes the model.
        mib.put("1.3.6.1.4.1.11.2.3.9.1.1.7.0", deviceId);
        return mib;
    }

    @Test
    public void findsTheHpPrinterThatAnswersTheStatusQuery() throws Exception {
        LocalPrinter found = discover(printer("MFG:HP;MDL:Officejet Pro 8600;CMD:PCL3GUI,PJL;", 2));

        assertNotNull(found);
        assertEquals("127.0.0.1", found.getAddress().getHostAddress());
        assertEquals("Officejet Pro 8600", found.getModel());
        assertEquals("NPI3F2A1B", found.getDomain());
        assertEquals(PrinterStatus.ONLINE, found.getStatus());
    }

    @Test
    public void aDownDeviceIsBusyAndOtherMakersAreSkipped() throws Exception {
        assertEquals(PrinterStatus.BUSY, discover(printer("MFG:HP;MDL:LaserJet;CMD:PCL;", 5)).getStatus());
        assertNull(discover(printer("MFG:Acme;MDL:Printer 1;CMD:PCL;", 2)));
    }

    @Test
    public void aReplyWithoutItsDeviceIdIsNoPrinter() throws Exception {
        // An empty device id makes parseResponse return null, even though every other value is
        // present.
        Map<String, Object> mib = printer("", 2);
        assertNull(discover(mib));
    }
}
