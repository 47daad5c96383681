/*
 * Drives the printer list screen under Robolectric and feeds it printers through broadcasts. Each
 * test first makes the BLE scanner service unbindable. One test sends a local printer-found
 * broadcast built by printerFound, then checks that the row appears and that tapping it sets the
 * current printer and closes the screen. Another pauses and resumes the screen and counts the
 * receivers for the activation-completed action. A third sends a Wi-Fi Direct peer list with
 * ShadowWifiP2pPeers in place and polls until the row shows.
 */
package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.ListView;

import com.hp.android.print.R;
import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.blediscover.BleDiscoveryService;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.utils.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AllListActivityTest {

    /** What the local discovery service broadcasts for a printer it found and asked for its capabilities. */
    static Intent printerFound(String model) throws Exception {
        // Loopback address and a fixed host name; capabilities and ONLINE status are set before
        // getIntentBundle is called, because the bundle is built from the printer at that point.
        LocalPrinter printer = new LocalPrinter(InetAddress.getByName("127.0.0.1"), model, "officejet.local");
        printer.setCapabilities(new PrinterCapabilities());
        printer.setStatus(PrinterStatus.ONLINE);
        return new Intent("org.ralvino.intent.action.PRINTER_FOUND").putExtras(printer.getIntentBundle());
    }

    @Test
    public void aDiscoveredPrinterIsListedAndChoosingItSelectsIt() throws Exception {
        // the BLE scanner service is not bound here, so BLE discovery stays idle
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric makes bindService fail for a component declared unbindable, so the screen
        // never gets a connection to the BLE service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleDiscoveryService.class));
        AllListActivity activity = Robolectric.buildActivity(AllListActivity.class).setup().get();
        // the screen the list is opened from (home or preview) counts the app as open
        ActivityTracker.onCreate(activity);

        // sendBroadcast only queues delivery on the main looper; the idle() that follows runs the
        // receiver so the list is filled before it is read.
        activity.sendBroadcast(printerFound("HP OfficeJet Pro 8710"));
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.allList);
        // Footer rows are subtracted so that only printer rows are counted: 1 means the one
        // broadcast printer and nothing else.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        CombinedPrinter shown = (CombinedPrinter) list.getItemAtPosition(0);
        assertEquals("HP OfficeJet Pro 8710", shown.getModel());

        // populateItems lays out the rows so that the click at position 0 has a row view to act
        // on.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);

        // The match is decided by isSamePrinter, not by object identity, between the tapped row's
        // printer and the manager's current one.
        assertTrue(shown.isSamePrinter(PrintersManager.getInstance().getCurrentPrinter()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pausingAndResumingKeepsOneActivationReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleDiscoveryService.class));
        ActivityController<AllListActivity> controller = Robolectric.buildActivity(AllListActivity.class).setup();
        Intent activated = new Intent("com.hpeprint.intent.action.ACTIVATION_COMPLETED");
        // The count taken before pausing includes the screen's own receiver. Pause must drop
        // exactly one and resume must add exactly one back; a resume that registered twice would
        // give before + 1.
        int before = shadowOf(app).getReceiversForIntent(activated).size();

        controller.pause();
        assertEquals(before - 1, shadowOf(app).getReceiversForIntent(activated).size());
        controller.resume();
        assertEquals(before, shadowOf(app).getReceiversForIntent(activated).size());
    }

    @Test
    @Config(shadows = ShadowWifiP2pPeers.class)
    public void aWifiDirectPrinterNearbyIsListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleDiscoveryService.class));
        // the manager lives as long as the process; an earlier test's printers are gone
        DiscoveryManager.getInstance().getPrinterList().clear();
        AllListActivity activity = Robolectric.buildActivity(AllListActivity.class).setup().get();
        ActivityTracker.onCreate(activity);

        WifiP2pDevice printer = new WifiP2pDevice();
        printer.deviceName = "DIRECT-4B-HP OfficeJet Pro 8710";
        printer.primaryDeviceType = "3-0050F204-1";
        printer.deviceAddress = "0a:1b:2c:3d:4e:5f";
        printer.status = WifiP2pDevice.AVAILABLE;
        // A one-element peer list is sent with the peers-changed action under
        // EXTRA_P2P_DEVICE_LIST.
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(Collections.singletonList(printer)));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers));

        ListView list = activity.findViewById(R.id.allList);
        // The row can appear only after work done off the main looper, so each round runs the
        // looper and then sleeps 10 ms. The loop stops at the first printer row or after 500
        // rounds.
        for (int i = 0; i < 500 && list.getAdapter().getCount() - list.getFooterViewsCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        CombinedPrinter shown = (CombinedPrinter) list.getItemAtPosition(0);
        // The model shown is the device name with its leading DIRECT-4B- part dropped.
        assertEquals("HP OfficeJet Pro 8710", shown.getModel());
        // The print path marks the row as a Wi-Fi Direct printer rather than a network one.
        assertEquals(PrintCategory.WIFIP2P, shown.getPrintPath());
    }
}
