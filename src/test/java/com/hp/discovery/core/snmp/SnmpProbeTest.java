package com.hp.discovery.core.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.hp.discovery.core.DiscoveryPacket;
import com.hp.discovery.core.NetUtils;
import com.hp.eprint.standin.printer.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SnmpProbeTest {

    /** Sends the probe's request to the printer stand-in on loopback, as a discovery run would. */
    private static List<DiscoveryPacket> probe(Map<String, Object> mib) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(NetUtils.PROBE_ADDRESS_KEY, "127.0.0.1").commit();
        SnmpProbe probe = new SnmpProbe(RuntimeEnvironment.getApplication());
        // Only the first of the probe's packets is sent.
        DatagramPacket request = probe.getPackets()[0];
        assertEquals("127.0.0.1", request.getAddress().getHostAddress());
        // The probe targets port 161; the port is rewritten below because the local agent listens
        // on a port of its own.
        assertEquals(161, request.getPort());
        try (PrinterStandIn agent = new PrinterStandIn().putSnmp(mib).start(); DatagramSocket socket = new DatagramSocket()) {
            // A five-second receive timeout makes a missing reply throw instead of hanging the
            // test.
            socket.setSoTimeout(5000);
            request.setPort(agent.getSnmpPort());
            socket.send(request);
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            socket.receive(reply);
            return probe.parsePackets(reply);
        }
    }

    @Test
    public void readsThePrinterDetailsFromItsAnswer() throws Exception {
        Map<String, Object> mib = new LinkedHashMap<>();
        mib.put("1.3.6.1.2.1.1.5.0", "NPI3F2A1B");
        mib.put("1.3.6.1.4.1.11.2.3.9.1.1.7.0", "MFG:HP;MDL:Officejet Pro 8600;CMD:PCL3GUI,PJL;");

        List<DiscoveryPacket> packets = probe(mib);

        assertEquals(1, packets.size());
        assertEquals(SnmpBundleUtils.SNMP_BUNDLE_KEY, packets.get(0).key);
        Bundle details = packets.get(0).bundle;
        // The three expected values are the MFG, MDL and CMD fields of the semicolon-separated
        // device ID string stored above.
        assertEquals("HP", details.getString(SnmpBundleUtils.MANUFACTURER_KEY));
        assertEquals("Officejet Pro 8600", details.getString(SnmpBundleUtils.MODEL_KEY));
        assertEquals("PCL3GUI,PJL", details.getString(SnmpBundleUtils.COMMAND_KEY));
    }

    @Test
    public void anErrorAnswerYieldsNoDevice() throws Exception {
        Map<String, Object> mib = new LinkedHashMap<>();
        mib.put("1.3.6.1.2.1.1.5.0", "NPI3F2A1B");
        // The second object is absent from the MIB, so the answer is an error, and parsePackets
        // returns an empty list rather than a partial device.
        assertTrue(probe(mib).isEmpty());
    }
}
