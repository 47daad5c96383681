/*
 * Runs a DiscoveryManager end to end against a PrinterStandIn that answers DNS queries on loopback
 * and advertises one IPP service instance. The test points the client at that server's port
 * through a system property, starts discovery, and polls until the callback reports a resolved
 * device. tearDown stops the manager, closes the printer and clears the property, so later tests
 * in the same JVM do not query a closed port.
 */
package com.hp.discovery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hp.eprint.standin.printer.PrinterStandIn;
import com.hp.discovery.net.NetworkDevice;
import com.hp.mobileprint.common.PrintConstants;
import com.hp.net.discovery.dnssd.DnsSdCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {
    private PrinterStandIn printer;
    private DiscoveryManager manager;

    @After
    public void tearDown() {
        if (manager != null) {
            manager.stop();
        }
        if (printer != null) {
            printer.close();
        }
        System.clearProperty("com.hp.discovery.dns.port");
    }

    @Test
    public void findsThePrinterADnsServerAdvertisesWithItsAddressAndTxtRecord() throws Exception {
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("ty", "HP Officejet Pro 8600");
        txt.put("rp", "ipp/print");
        printer = new PrinterStandIn().advertise("Floor2", "_ipp._tcp", "corp.example", "printer1", 631, txt).start();
        System.setProperty("com.hp.discovery.dns.port", String.valueOf(printer.getDnsPort()));

        final List<NetworkDevice> found = new ArrayList<>();
        // with the callback the print service's discovery handler gives it
        manager = new DiscoveryManager(new DnsSdCallback() {
            @Override
            public void onNoServer() {
            }

            @Override
            public void onServiceResolved(NetworkDevice device) {
                // The callback adds to the list while the polling loop reads it, so each side
                // holds the list's lock.
                synchronized (found) {
                    found.add(device);
                }
            }
        });
        // as the print service's discovery starts it: the DNS-SD service types, the DNS servers and
        // the domains to browse
        manager.start(RuntimeEnvironment.getApplication(), PrintConstants.DNS_SD_SERVICE_TYPES,
                new String[] { "127.0.0.1" }, new String[] { "corp.example" });
        // Polls for up to 20 seconds and exits early once one device arrives; idling the main
        // looper lets callbacks posted to it run. If no device arrives, the size assertion below
        // fails, not the loop.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            synchronized (found) {
                if (!found.isEmpty()) {
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(1, found.size());
        NetworkDevice device = found.get(0);
        // The expected values trace back to the advertise() call: instance, type and domain joined
        // with dots give the service name, the host label plus the domain give the host name, and
        // the TXT map comes through as attributes.
        assertEquals("Floor2._ipp._tcp.corp.example", device.getBonjourName());
        assertEquals("127.0.0.1", device.getInetAddress().getHostAddress());
        assertEquals("printer1.corp.example", device.getHostname());
        assertEquals(631, device.getPort());
        assertEquals("HP Officejet Pro 8600", device.getAttributes().getString("ty"));
        assertEquals("ipp/print", device.getAttributes().getString("rp"));
    }
}
