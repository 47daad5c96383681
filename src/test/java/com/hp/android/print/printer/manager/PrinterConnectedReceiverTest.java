/*
 * Drives the printer-connected broadcast end to end under Robolectric. The broadcast is sent and
 * the queued service starts are drained until the find-single-printer request appears. That
 * request is checked to resolve to LocalDiscoveryService through the manifest, then run by hand,
 * and the main looper is pumped until PrintersManager reports a current printer. The second test
 * first creates and destroys a discovery service and clears the selection, then reruns the first
 * test's body, so a destroyed earlier service must not block a new search.
 */
package com.hp.android.print.printer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.hp.android.print.printer.discovery.LocalDiscoveryService;
import com.hp.android.print.utils.WifiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A Wi-Fi Direct printer has connected: the printer answering at the Wi-Fi Direct address (the
 * app's setting points it at this machine, where a socket plays the printer) is looked up through
 * local discovery and the wPrint service, and becomes the printer to print with.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterConnectedReceiverTest {

    /**
     * Opened before each test and closed after it, so no socket outlives a test.
     */
    private LoopbackPrinter printer;

    @Before
    public void setUp() throws Exception {
        printer = new LoopbackPrinter();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void theConnectedWifiDirectPrinterIsFoundOnThisMachineAndSelected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Empties the queue of services started while the application came up, so the later loop
        // only sees starts caused by the broadcast.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the start asked for
        }

        app.sendBroadcast(new Intent("com.hpeprint.intent.action.PRINTER_CONNECTED"));
        // Receivers run only when the main looper is idled, so the broadcast is delivered here.
        shadowOf(Looper.getMainLooper()).idle();

        // the search Android hands to the local discovery service, as its manifest entry resolves it
        Intent find = shadowOf(app).getNextStartedService();
        // Skips any other starts the broadcast queued until the find request; find ends as null if
        // none was queued, which the next assert reports.
        while (find != null && !"com.hpeprint.intent.action.FIND_SINGLE_PRINTER".equals(find.getAction())) {
            find = shadowOf(app).getNextStartedService();
        }
        assertNotNull(find);
        assertEquals("127.0.0.1", find.getStringExtra("com.hpeprint.intent.extra.PRINTER_ADDRESS"));
        ResolveInfo resolved = app.getPackageManager().resolveService(find, 0);
        assertNotNull(resolved);
        assertEquals(LocalDiscoveryService.class.getName(), resolved.serviceInfo.name);
        // Robolectric does not run started services by itself, so the service is built with the
        // found intent and given one start command with startId 1.
        Robolectric.buildService(LocalDiscoveryService.class, find).create().startCommand(0, 1);

        CombinedPrinter selected = null;
        // Polls at most 1000 times with a 10 ms sleep, about ten seconds, because the lookup
        // finishes off the main thread and posts its result to the main looper.
        for (int i = 0; i < 1000 && selected == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            selected = PrintersManager.getInstance().getCurrentPrinter();
            Thread.sleep(10);
        }
        assertNotNull(selected);
        assertEquals("127.0.0.1", selected.getLocalPrinter().getNetName());
        assertTrue(WifiUtils.isDirectPrinter(selected));
    }

    @Test
    public void theConnectedPrinterIsFoundThoughTheLocalDiscoveryServiceWasStoppedBefore() throws Exception {
        // an earlier search's service, stopped by Android while the app's process lives on
        Robolectric.buildService(LocalDiscoveryService.class).create().destroy();
        // Clears the selection so the polling loop in the reused test cannot stop on a printer
        // left by an earlier test.
        PrintersManager.getInstance().setCurrentPrinter(null);

        theConnectedWifiDirectPrinterIsFoundOnThisMachineAndSelected();
    }
}
