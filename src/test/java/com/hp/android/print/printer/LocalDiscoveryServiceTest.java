/*
 * Starts the discovery service with the find-suggested-printer action and collects each suggestion
 * broadcast in a list. It then feeds the service-discovery shadow two resolved IPP services, one
 * at a time. The unreachable address comes first and must produce no suggestion. The first
 * suggestion may appear only after the loopback printer arrives, and it must name that printer as
 * online.
 */
package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.hp.android.print.printer.manager.LoopbackPrinter;
import com.hp.eprint.local.operation.wprint.WPrintConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The search for a printer to suggest: wPrint finds the printers on the network (browsed for
 * through the platform's service discovery) and is asked each one's status; the printer on this
 * machine answers, nothing answers at 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDiscoveryServiceTest {

    /**
     * Written by the receiver registered in the test and read after each idle round.
     */
    private final List<Intent> suggested = new ArrayList<Intent>();

    @Test
    public void anOfflinePrinterFoundFirstIsNotSuggestedOverAnOnlineOneFoundLater() throws Exception {
        LoopbackPrinter printer = new LoopbackPrinter();
        // Clears the static connection instance by reflection so that no connection from an
        // earlier test carries over.
        ReflectionHelpers.setStaticField(WPrintConnection.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                suggested.add(intent);
            }
        }, new IntentFilter("com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND"));
        try {
            // startCommand(0, 1) passes flags 0 and start id 1.
            Robolectric.buildService(LocalDiscoveryService.class, new Intent("com.hpeprint.intent.action.FIND_SUGGESTED_PRINTER"))
                    .create().startCommand(0, 1);
            ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
            // found() takes discovery listener 0 and would throw on an empty list, so the test
            // polls up to 500 rounds until the service has registered one for _ipp._tcp.
            for (int i = 0; i < 500 && nsd.getDiscoveryListeners("_ipp._tcp").isEmpty(); i++) {
                idle();
            }

            found(nsd, "Floor1", "127.0.0.2", 631);
            // About 300 rounds of 10 ms give the status query to the silent address time to end; a
            // suggestion here would mean the offline printer was picked.
            for (int i = 0; i < 300 && suggested.isEmpty(); i++) {
                idle();
            }
            // while discovery goes on, more printers may come
            assertTrue(suggested.isEmpty());

            // The port is the loopback printer's own socket port, so the status request reaches
            // it.
            found(nsd, "Floor2", "127.0.0.1", printer.socket.getLocalPort());
            // Up to 1000 rounds are allowed, since the online printer's status reply must arrive
            // before any suggestion.
            for (int i = 0; i < 1000 && suggested.isEmpty(); i++) {
                idle();
            }
            assertEquals("127.0.0.1", suggested.get(0).getStringExtra("org.ralvino.intent.extra.PRINTER_NET_NAME"));
            assertEquals(PrinterStatus.ONLINE.toString(), suggested.get(0).getStringExtra("com.hpeprint.intent.extra.PRINTER_STATUS"));
        } finally {
            // Closing in finally releases the loopback socket even when an assertion fails.
            printer.close();
        }
    }

    /**
     * Plays the two platform callbacks in order. The resolve listener is looked up right after
     * onServiceFound returns, keyed by that same NsdServiceInfo, so the service must ask to
     * resolve it within the found callback or get(0) throws.
     */
    private static void found(ShadowNsdManager nsd, String name, String address, int port) throws Exception {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType("_ipp._tcp.");
        nsd.getDiscoveryListeners("_ipp._tcp").get(0).onServiceFound(service);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType("_ipp._tcp.");
        resolved.setHost(InetAddress.getByName(address));
        resolved.setPort(port);
        nsd.getResolveListeners(service).get(0).onServiceResolved(resolved);
    }

    /**
     * One round: run the queued main-looper tasks, then sleep 10 ms so that work on other threads
     * can progress.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
