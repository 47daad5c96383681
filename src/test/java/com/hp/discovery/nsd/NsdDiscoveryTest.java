/*
 * Tests of NsdDiscovery over the shadow NsdManager. start registers a browser listener for the
 * service type, and each service found is queued in NsdResolveQueue, which resolves only one at a
 * time. A resolved service becomes a NetworkDevice and notifies the registered observers, and a
 * lost one is removed and notifies them again. The queue is reset before each test so pending
 * resolves from one test do not carry into the next.
 */
package com.hp.discovery.nsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.hp.discovery.core.NetworkDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NsdDiscoveryTest {

    @Before
    public void setUp() {
        NsdResolveQueue.reset();
    }

    /**
     * Only the name and type are set; a fresh copy is built each time the test looks up resolve
     * listeners.
     */
    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_ipp._tcp.");
        return info;
    }

    @Test
    public void resolvesEachPrinterTheSystemBrowserFindsOneAtATime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNsdManager system = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        NsdDiscovery discovery = new NsdDiscovery(app, new String[] { "_ipp._tcp." });
        // A one-element array lets the anonymous observer increment a count that the test reads.
        final int[] changes = { 0 };
        discovery.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        discovery.start();
        NsdManager.DiscoveryListener browser = system.getDiscoveryListeners("_ipp._tcp.").get(0);
        browser.onServiceFound(service("Floor2"));
        browser.onServiceFound(service("Lobby"));

        // one resolve at a time: Lobby waits until Floor2 is resolved
        assertEquals(1, system.getResolveListeners(service("Floor2")).size());
        // Null, not an empty list, shows that no resolve was started for Lobby yet.
        assertEquals(null, system.getResolveListeners(service("Lobby")));
        NsdServiceInfo resolved = service("Floor2");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(631);
        resolved.setAttribute("ty", "HP Officejet Pro 8600");
        system.getResolveListeners(service("Floor2")).get(0).onServiceResolved(resolved);
        // Completing Floor2's resolve lets the queue start Lobby's.
        assertEquals(1, system.getResolveListeners(service("Lobby")).size());

        List<NetworkDevice> devices = discovery.getDevices();
        assertEquals(1, devices.size());
        // Exactly one change, for the device added; Lobby is still resolving and adds none.
        assertEquals(1, changes[0]);
        assertEquals("127.0.0.1", devices.get(0).getAddress());
        assertEquals(631, devices.get(0).getPort());
        assertEquals("HP Officejet Pro 8600", devices.get(0).getModel());

        browser.onServiceLost(resolved);
        assertEquals(0, discovery.getDevices().size());
        // Losing the service removes its device and fires a second change.
        assertEquals(2, changes[0]);
    }

    @Test
    public void stopEndsTheBrowsingThatStartBegan() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNsdManager system = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        NsdDiscovery discovery = new NsdDiscovery(app, new String[] { "_ipp._tcp." });

        discovery.start();
        discovery.stop();
        // Null means the browser listener for the type was unregistered.
        assertNull(system.getDiscoveryListeners("_ipp._tcp."));
    }
}
