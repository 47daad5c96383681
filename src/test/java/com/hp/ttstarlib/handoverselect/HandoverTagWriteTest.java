/*
 * TagChip stands in for the NFC service behind a Tag through a dynamic proxy and keeps whatever
 * ndefWrite receives, so NfcHandler can write to it and the test can read the message back.
 * printerMessage builds the handover message from a Wi-Fi setup token and a network identity
 * record. The ConnectionManager tests drive Robolectric's WifiManager shadow with a fake scan
 * result and scan broadcasts, then read the outcome from the configured networks or from the
 * results list. setUp grants the Wi-Fi and network permissions before each test.
 */
package com.hp.ttstarlib.handoverselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.InetAddresses;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.hp.ttstarlib.common.IConnectionListener;
import com.hp.ttstarlib.network.ConnectionManager;
import com.hp.ttstarlib.network.ConnectionManagerResult;
import com.hp.ttstarlib.nfc.NfcHandler;
import com.hp.ttstarlib.nfc.NfcResult;
import com.hp.ttstarlib.nfc.ParseResult;
import com.hp.ttstarlib.nfc.WriteResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A printer's handover message is written to an NFC tag, read back from the tag's intent, and
 * its Wi-Fi credentials join the printer's network.
 */
@RunWith(RobolectricTestRunner.class)
public class HandoverTagWriteTest {
    private static final InetAddress PRINTER_ADDRESS = InetAddresses.parseNumericAddress("192.168.223.7");
    private Application app;
    /**
     * Filled in callback order; wifiOffOrNoCredentialsAreReported reads it by index, so the order
     * of calls matters.
     */
    private final List<ConnectionManagerResult> results = new ArrayList<ConnectionManagerResult>();
    private final IConnectionListener listener = new IConnectionListener() {
        @Override
        public void onConnectionComplete(ConnectionManagerResult result) {
            results.add(result);
        }
    };

    /** The NFC tag (a device): keeps what is written to it. */
    private static class TagChip implements InvocationHandler {
        /**
         * Null until a write; each ndefWrite replaces it.
         */
        NdefMessage content;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("ndefWrite")) {
                // The second argument of ndefWrite is taken as the message.
                content = (NdefMessage) args[1];
            }
            Class<?> type = method.getReturnType();
            // Every boolean call answers true, every int call 0 and anything else null; whether
            // the tag is writable and how much it holds come from the extras set up in tag().
            if (type == boolean.class) {
                return true;
            }
            return type == int.class ? 0 : null;
        }

        Tag tag(boolean writable, int maxSize) {
            Bundle ndef = new Bundle();
            // The size limit NfcHandler checks; 8 bytes is too small for the printer message.
            ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
            // Read-only or read-write decides whether a write gets fail_not_writable.
            ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
            ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
            INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                    new Class<?>[]{INfcTag.class}, this);
            Tag tag = new Tag(new byte[]{4, 2}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, service);
            // Robolectric's connect() only flags the technology object; the NFC service would also
            // mark the tag connected, which Ndef's reads and writes check.
            tag.setConnectedTechnology(TagTechnology.NDEF);
            return tag;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application, which the Wi-Fi and network calls check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.INTERNET);
    }

    private static NdefMessage printerMessage(String ssid, String key) {
        WiFiProtectedSetupConfigurationTokenRecord wifi = new WiFiProtectedSetupConfigurationTokenRecord(null);
        wifi.setSsid(ssid);
        wifi.setNetworkKey(key);
        // the printer's address on its own network, in a record that already has an ID
        NetworkIdentityRecord address = new NetworkIdentityRecord(null);
        address.setIpv4Address(PRINTER_ADDRESS);
        address.setRecordId("address".getBytes());
        ArrayList<HandoverSelectRecord> aux = new ArrayList<HandoverSelectRecord>();
        aux.add(address);
        ArrayList<IAlternativeCarrierRecord> carriers = new ArrayList<IAlternativeCarrierRecord>();
        carriers.add(new AlternativeCarrierRecord(wifi, aux));
        return new HandoverSelectFactory().createMessage(carriers, null);
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void writtenTagIsReadBackAndJoinsThePrintersNetwork() {
        TagChip chip = new TagChip();
        Tag tag = chip.tag(true, 1024);
        // With false as the last argument the write gives plain success; with true it gives
        // success_read_only.
        assertEquals(WriteResult.success, NfcHandler.writeHandoverSelect(tag, printerMessage("HP-Print-7", "secret77"), false));

        // The intent carries both the tag and the message the chip stored, as a touch would.
        Intent touched = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{chip.content});
        NfcResult read = NfcHandler.parseNewTag(new HandoverSelectFactory(), touched);
        assertEquals(ParseResult.SUCCESS, read.getParseResult());
        HandoverSelectUtilities printer = new HandoverSelectUtilities(read.getHandoverSelect());
        assertEquals("HP-Print-7", printer.getWifiProtectedSetupRecord().getSsid());
        // The address comes from the network identity record, read back through the auxiliary
        // records.
        assertEquals(PRINTER_ADDRESS, printer.getPrinterWifiAddress());

        // Wi-Fi must be on, or connectToHandoverSelect reports FAILURE_WIFI_DISABLED.
        wifi().setWifiEnabled(true);
        ConnectionManager manager = new ConnectionManager();
        manager.connectToHandoverSelect(app, printer, true, listener);
        // A scan result with the printer's SSID and WPA2-PSK capabilities, so the network looks
        // reachable.
        ScanResult seen = new ScanResult();
        seen.SSID = "HP-Print-7";
        seen.BSSID = "aa:bb:cc:dd:ee:07";
        seen.capabilities = "[WPA2-PSK-CCMP]";
        shadowOf(wifi()).setScanResults(Collections.singletonList(seen));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The broadcast reaches the manager's receiver only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        WifiConfiguration added = null;
        for (WifiConfiguration configuration : wifi().getConfiguredNetworks()) {
            // WifiConfiguration holds the SSID in double quotes.
            if ("\"HP-Print-7\"".equals(configuration.SSID)) {
                added = configuration;
            }
        }
        assertNotNull(added);
        // The key is expected in double quotes as well.
        assertEquals("\"secret77\"", added.preSharedKey);
    }

    @Test
    public void tagsThatCannotTakeTheMessageAreReported() {
        NdefMessage message = printerMessage("HP-Print-7", "secret77");
        assertEquals(WriteResult.fail_not_writable,
                NfcHandler.writeHandoverSelect(new TagChip().tag(false, 1024), message, false));
        assertEquals(WriteResult.fail_not_enough_space,
                NfcHandler.writeHandoverSelect(new TagChip().tag(true, 8), message, false));
        // A null message is refused before anything is written to the tag.
        assertEquals(WriteResult.invalid_message,
                NfcHandler.writeHandoverSelect(new TagChip().tag(true, 1024), null, false));
        assertEquals(WriteResult.success_read_only,
                NfcHandler.writeHandoverSelect(new TagChip().tag(true, 1024), message, true));
    }

    @Test
    public void wifiOffOrNoCredentialsAreReported() {
        // Parsed straight from the message, with no tag involved.
        HandoverSelectUtilities printer = new HandoverSelectUtilities(
                new HandoverSelectFactory().parseMessage(printerMessage("HP-Print-7", "secret77")));
        // These three callbacks come back without idling the looper, so results holds them in call
        // order.
        wifi().setWifiEnabled(false);
        new ConnectionManager().connectToHandoverSelect(app, printer, true, listener);
        wifi().setWifiEnabled(true);
        // With no parsed message there is no Wi-Fi record, which gives
        // FAILURE_NO_HP_WIRELESS_DIRECT_RECORD.
        new ConnectionManager().connectToHandoverSelect(app, new HandoverSelectUtilities(null), true, listener);
        // With false as the third argument the result is PROMPT_USER instead of a join.
        new ConnectionManager().connectToHandoverSelect(app, printer, false, listener);

        assertEquals(ConnectionManagerResult.FAILURE_WIFI_DISABLED, results.get(0));
        assertEquals(ConnectionManagerResult.FAILURE_NO_HP_WIRELESS_DIRECT_RECORD, results.get(1));
        assertEquals(ConnectionManagerResult.PROMPT_USER, results.get(2));
    }

    @Test
    public void networkSeenInTwoScansBeforeJoiningLeavesNoProfileAfterRestore() {
        HandoverSelectUtilities printer = new HandoverSelectUtilities(
                new HandoverSelectFactory().parseMessage(printerMessage("HP-Print-7", "secret77")));
        wifi().setWifiEnabled(true);
        ConnectionManager manager = new ConnectionManager();
        manager.connectToHandoverSelect(app, printer, true, listener);
        ScanResult seen = new ScanResult();
        seen.SSID = "HP-Print-7";
        seen.capabilities = "[WPA2-PSK-CCMP]";
        shadowOf(wifi()).setScanResults(Collections.singletonList(seen));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Sent twice before idling, so both broadcasts are delivered in the same idle.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Restoring must remove the profile added for the printer, even after two scans.
        manager.restoreConnectionState();

        // No configured network may still carry the printer's quoted SSID.
        for (WifiConfiguration configuration : wifi().getConfiguredNetworks()) {
            assertNotEquals("\"HP-Print-7\"", configuration.SSID);
        }
    }
}
