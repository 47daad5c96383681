/*
 * Checks the statuses HandoverConnector reports through a ConnectionCallback that records each
 * one: a prompt when not silent, Wi-Fi off, a tag with no Wi-Fi record, or a missing permission,
 * and in silent mode a profile added once a scan sees the SSID, with SUCCESS once Wi-Fi is
 * connected to it. Tag data is built with NdefMessageCodec and parsed back into a DeviceInfoImpl,
 * so the connector is given decoded records rather than hand-built ones. Robolectric shadows
 * supply scan results, active network and connection info, and idling the main looper delivers the
 * broadcasts.
 */
package com.hp.wifi.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;

import com.hp.handover.DeviceInfoImpl;
import com.hp.handover.NdefMessageCodec;
import com.hp.handover.NfcRecord;
import com.hp.handover.PrinterInfoRecord;
import com.hp.handover.RecordGroup;
import com.hp.handover.WifiCredentialRecord;
import com.hp.handover.WifiP2pRecord;
import com.hp.wifi.connection.ConnectionCallback;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The handover connector joins the network a printer's tag names, or says why it can't.
 */
@RunWith(RobolectricTestRunner.class)
public class HandoverConnectorTest {
    private Application app;
    private final List<HandoverStatus> statuses = new ArrayList<HandoverStatus>();
    private final ConnectionCallback callback = new ConnectionCallback() {
        @Override
        public void onStatus(HandoverStatus status) {
            statuses.add(status);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.INTERNET);
    }

    /**
     * With an SSID, builds one record group holding a Wi-Fi credential record with key 70:77 and
     * an auxiliary printer-info record; with null, a group holding only a Wi-Fi P2P record, which
     * leaves the connector no credentials to join with.
     */
    private static DeviceInfoImpl printerWithWifi(String ssid) {
        NdefMessageCodec codec = new NdefMessageCodec();
        ArrayList<RecordGroup> groups = new ArrayList<RecordGroup>();
        if (ssid != null) {
            WifiCredentialRecord wifi = codec.createRecordOf(WifiCredentialRecord.class);
            wifi.setSsid(ssid);
            wifi.setNetworkKey("70:77");
            ArrayList<NfcRecord> aux = new ArrayList<NfcRecord>();
            aux.add(codec.createRecordOf(PrinterInfoRecord.class));
            groups.add(codec.createRecord(wifi, aux));
        } else {
            groups.add(codec.createRecord(codec.createRecordOf(WifiP2pRecord.class), null));
        }
        // The message is encoded and then parsed again, so the connector sees what the codec reads
        // back, not the objects built here.
        NdefMessage message = codec.buildMessage(groups, null);
        return new DeviceInfoImpl(codec.parse(message));
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void askingFirstPromptsTheUserBeforeJoining() {
        wifi().setWifiEnabled(true);

        // false means not silent: the connector reports PROMPT_USER, and the size check shows it
        // reports nothing else.
        new HandoverConnector().connect(app, printerWithWifi("HP-Print-42"), false, callback);

        assertEquals(1, statuses.size());
        assertEquals(HandoverStatus.PROMPT_USER, statuses.get(0));
    }

    @Test
    public void wifiOffIsReported() {
        wifi().setWifiEnabled(false);

        new HandoverConnector().connect(app, printerWithWifi("HP-Print-42"), true, callback);

        assertEquals(HandoverStatus.FAILURE_WIFI_DISABLED, statuses.get(0));
    }

    @Test
    public void tagWithoutWifiCredentialsIsReported() {
        wifi().setWifiEnabled(true);

        new HandoverConnector().connect(app, printerWithWifi(null), true, callback);

        assertEquals(HandoverStatus.FAILURE_NO_HP_WIRELESS_DIRECT_RECORD, statuses.get(0));
    }

    @Test
    public void missingWifiPermissionsAreReportedFirst() {
        // Both a denied permission and Wi-Fi off are set up; the expected status shows that the
        // permission check comes before the Wi-Fi check.
        shadowOf(app).denyPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        wifi().setWifiEnabled(false);

        new HandoverConnector().connect(app, printerWithWifi("HP-Print-42"), true, callback);

        assertEquals(HandoverStatus.FAILURE_MISSING_PERMISSIONS, statuses.get(0));
    }

    @Test
    public void silentHandoverJoinsThePrintersNetworkOnceItIsSeen() {
        wifi().setWifiEnabled(true);
        HandoverConnector connector = new HandoverConnector();
        connector.connect(app, printerWithWifi("HP-Print-42"), true, callback);
        // In silent mode nothing is reported until the network has been seen and joined.
        assertTrue(statuses.isEmpty());

        ScanResult seen = new ScanResult();
        seen.SSID = "HP-Print-42";
        seen.BSSID = "aa:bb:cc:dd:ee:ff";
        seen.capabilities = "[WPA2-PSK-CCMP]";
        // A scan listing the printer's SSID, delivered by the broadcast and the looper idle, leads
        // the connector to add a profile with the tag's key.
        shadowOf(wifi()).setScanResults(Collections.singletonList(seen));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        WifiConfiguration added = null;
        for (WifiConfiguration configuration : wifi().getConfiguredNetworks()) {
            if ("\"HP-Print-42\"".equals(configuration.SSID)) {
                added = configuration;
            }
        }
        assertNotNull(added);
        assertEquals("\"70:77\"", added.preSharedKey);

        // Makes Wi-Fi look connected to the printer: active network info CONNECTED, connection
        // info with the quoted SSID, then the network-state broadcast carrying that info.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"HP-Print-42\"");
        shadowOf(wifi()).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(Looper.getMainLooper()).idle();

        // SUCCESS is the one status for the whole flow, reported only after the connection
        // broadcast.
        assertEquals(1, statuses.size());
        assertEquals(HandoverStatus.SUCCESS, statuses.get(0));
    }

    @Test
    public void savedPrinterNetworkMissingFromTheFirstScanIsJoinedWhenTheNextScanSeesIt() {
        wifi().setWifiEnabled(true);
        // A profile for the printer's SSID already exists before connect, with no key.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"HP-Print-42\"";
        wifi().addNetwork(saved);
        new HandoverConnector().connect(app, printerWithWifi("HP-Print-42"), true, callback);

        ScanResult home = new ScanResult();
        home.SSID = "Home";
        shadowOf(wifi()).setScanResults(Collections.singletonList(home));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // runOneTask handles only the first scan, which lists just Home; no second broadcast is
        // sent, so the work still queued, run by idle, must find the printer in the replaced
        // results.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ScanResult seen = new ScanResult();
        seen.SSID = "HP-Print-42";
        seen.capabilities = "[WPA2-PSK-CCMP]";
        shadowOf(wifi()).setScanResults(Collections.singletonList(seen));
        shadowOf(Looper.getMainLooper()).idle();

        WifiConfiguration joined = null;
        for (WifiConfiguration configuration : wifi().getConfiguredNetworks()) {
            if ("\"HP-Print-42\"".equals(configuration.SSID)) {
                joined = configuration;
            }
        }
        // The key read from the tag ends up on the profile for that SSID.
        assertEquals("\"70:77\"", joined.preSharedKey);
    }
}
