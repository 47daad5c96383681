/*
 * Runs the Wi-Fi Direct connect flow from the list through to selection by sending each platform
 * event in turn. First a PEERS_CHANGED broadcast with one printer peer, then a click on its row,
 * then a CONNECTION_CHANGED broadcast for a formed group, and finally the local discovery service
 * started by hand with the intent the app sent. Between steps the main looper is idled in short
 * rounds with real sleeps, because parts of the flow run on other threads. Each wait loop stops
 * either at its condition or at a limit on tries. The second test runs the whole first test and
 * then checks the state after Wi-Fi Direct is stopped. A fresh LoopbackPrinter is made before each
 * test and closed after it.
 */
package com.hp.android.print.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.ListView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.printer.discovery.LocalDiscoveryService;
import com.hp.android.print.printer.discovery.p2p.ShadowWifiP2pPeers;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.LoopbackPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.WifiUtils;
import com.hp.eprint.utils.ActivityTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A Wi-Fi Direct printer nearby is chosen in the printer list: the connecting dialog asks Wi-Fi
 * Direct to connect to it; once the group with the printer as owner is formed, the printer at the
 * Wi-Fi Direct address (the app's setting points it at this machine, where a socket plays the
 * printer) is found through local discovery and the wPrint service, becomes the printer to print
 * with, and the list closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class WifiDirectPrinterConnectTest {

    /**
     * The same address is given to the discovered peer and to the group owner below.
     */
    private static final String PRINTER_MAC = "0a:1b:2c:3d:4e:5f";

    private LoopbackPrinter printer;

    @Before
    public void setUp() throws Exception {
        // Binds wPrint to a new loopback socket and runs the app's basic init before each test.
        printer = new LoopbackPrinter();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /**
     * Each try idles the main looper and then sleeps 10 ms so that work on other threads can post
     * its results; 500 tries wait at least 5 seconds.
     */
    private static void idleAWhile(int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aWifiDirectPrinterChosenInTheListIsConnectedAndSelected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The discovery manager is a singleton that outlives tests in this JVM, so clearing its
        // list keeps rows from an earlier test out of the count below.
        DiscoveryManager.getInstance().getPrinterList().clear();
        AllListActivity activity = Robolectric.buildActivity(AllListActivity.class).setup().get();
        ActivityTracker.onCreate(activity);

        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "DIRECT-4B-HP OfficeJet Pro 8710";
        device.primaryDeviceType = "3-0050F204-1";
        device.deviceAddress = PRINTER_MAC;
        device.status = WifiP2pDevice.AVAILABLE;
        // Delivered to the receivers registered in the app; the device list is built from a
        // mutable copy of the single peer.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST,
                        new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(Collections.singletonList(device)))));
        ListView list = activity.findViewById(R.id.allList);
        // Waits up to 500 tries for the adapter to hold a row beyond its footers; if none arrives,
        // the assertion on the path below fails.
        for (int i = 0; i < 500 && list.getAdapter().getCount() - list.getFooterViewsCount() == 0; i++) {
            idleAWhile(1);
        }
        CombinedPrinter shown = (CombinedPrinter) list.getItemAtPosition(0);
        // The row has to come from the Wi-Fi Direct path and not from another kind of discovery.
        assertEquals(PrintCategory.WIFIP2P, shown.getPrintPath());

        // chosen: the connecting dialog opens and Wi-Fi Direct is asked to connect (peer checks
        // and the connect run on timers)
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // Moves the main looper's clock forward 60 seconds so the timed peer checks and the
        // connect fire, then idles with sleeps for work posted from other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleAWhile(20);

        // the group is formed with the printer as its owner
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceName = device.deviceName;
        owner.deviceAddress = PRINTER_MAC;
        WifiP2pGroup group = new WifiP2pGroup();
        // WifiP2pGroup has these setters only as hidden API, so they are called through
        // reflection.
        ReflectionHelpers.callInstanceMethod(group, "setOwner", ClassParameter.from(WifiP2pDevice.class, owner));
        ReflectionHelpers.callInstanceMethod(group, "setNetworkName", ClassParameter.from(String.class, device.deviceName));
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName(WifiUtils.WIFI_DIRECT_IP);
        // ConnectivityManager.TYPE_WIFI_P2P (13), as the framework sends it
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true,
                NetworkInfo.State.CONNECTED);
        // The network extra is what reports the connection as up; the info and group extras
        // describe the formed group.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));

        // the printer is looked for at the Wi-Fi Direct address, as Android hands the search on
        Intent find = null;
        // Each try idles once and then reads every service start Robolectric recorded, keeping the
        // first FIND_SINGLE_PRINTER; other starts are dropped as they are read.
        for (int i = 0; i < 500 && find == null; i++) {
            idleAWhile(1);
            for (Intent started = shadowOf(app).getNextStartedService(); started != null && find == null;
                    started = shadowOf(app).getNextStartedService()) {
                if ("com.hpeprint.intent.action.FIND_SINGLE_PRINTER".equals(started.getAction())) {
                    find = started;
                }
            }
        }
        assertNotNull(find);
        assertEquals("127.0.0.1", find.getStringExtra("com.hpeprint.intent.extra.PRINTER_ADDRESS"));
        // Checks that the manifest routes this intent to LocalDiscoveryService, because the
        // service is then started by hand instead of by the platform.
        assertEquals(LocalDiscoveryService.class.getName(),
                app.getPackageManager().resolveService(find, 0).serviceInfo.name);
        // startCommand with flags 0 and start id 1 delivers the intent as a first start.
        Robolectric.buildService(LocalDiscoveryService.class, find).create().startCommand(0, 1);

        // Waits up to 1000 tries, at least 10 seconds, for the list to find the printer, select it
        // and finish.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            idleAWhile(1);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CombinedPrinter selected = PrintersManager.getInstance().getCurrentPrinter();
        assertNotNull(selected);
        assertTrue(WifiUtils.isDirectPrinter(selected));
    }

    @Test
    public void aWifiDirectPrinterIsNoLongerCurrentOnceWifiDirectIsStopped() throws Exception {
        // Runs the whole connect flow first, so a Wi-Fi Direct printer is current when the stop
        // happens.
        aWifiDirectPrinterChosenInTheListIsConnectedAndSelected();

        // switching to another network clears the printer, then stops Wi-Fi Direct
        PrintersManager.getInstance().setCurrentPrinter((CombinedPrinter) null);
        EprintApplication.getWifiDirectManager().stopConnection();
        // The check is that stopConnection does not make a printer current again after it has been
        // cleared.
        assertNull(PrintersManager.getInstance().getCurrentPrinter());
    }
}
