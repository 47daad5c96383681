/*
 * Checks NfcHelper on the NDEF_DISCOVERED intents a printer's tag gives, and on the Wi-Fi joins
 * that follow. tagIntent uses NdefMessageCodec to build a handover message around one Wi-Fi
 * credential record and a printer info record; one test swaps that credential for bytes laid out
 * as a printer writes them. The helper must parse a tag before switchToNfcPrinterFromListener, and
 * its saved preference decides whether it joins at once or asks first. The Wi-Fi manager's saved
 * networks show what was joined, and tests that leave the helper running end with nfcOnDestroy.
 */
package com.hp.android.print.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.hp.handover.DeviceInfoImpl;
import com.hp.handover.NdefMessageCodec;
import com.hp.handover.NfcRecord;
import com.hp.handover.PrinterInfoRecord;
import com.hp.handover.RecordGroup;
import com.hp.handover.WifiCredentialRecord;
import com.hp.nfc.ParseResult;
import com.hp.nfc.ParseStatus;
import com.hp.wifi.handover.HandoverConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Touching a printer's tag hands the screen an NDEF_DISCOVERED intent; the NFC helper reads the
 * printer's handover message from it.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcHelperTest {

    /** The intent a touched printer's tag gives, naming the printer's Wi-Fi network. */
    public static Intent tagIntent(String ssid) {
        NdefMessageCodec codec = new NdefMessageCodec();
        // The credential carries only the SSID; the printer info record goes into the same group
        // as its auxiliary record.
        WifiCredentialRecord wifi = codec.createRecordOf(WifiCredentialRecord.class);
        wifi.setSsid(ssid);
        ArrayList<NfcRecord> aux = new ArrayList<NfcRecord>();
        aux.add(codec.createRecordOf(PrinterInfoRecord.class));
        ArrayList<RecordGroup> groups = new ArrayList<RecordGroup>();
        groups.add(codec.createRecord(wifi, aux));
        // The message has a single record group, and null is passed as the second argument.
        NdefMessage message = codec.buildMessage(groups, null);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    @Test
    public void tagIntentIsReadIntoThePrintersHandoverMessage() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        NfcHelper helper = new NfcHelper(screen);

        ParseResult result = helper.parseNfcIntent(tagIntent("HP-Print-42"));

        assertEquals(ParseStatus.SUCCESS, result.getStatus());
        // DeviceInfoImpl reads the parsed message back, so the SSID the codec wrote must survive a
        // full build and parse.
        assertEquals("HP-Print-42", new DeviceInfoImpl(result.getParsed()).getWsc().getSsid());
    }

    @Test
    public void intentWithoutATagMessageIsRejected() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        NfcHelper helper = new NfcHelper(screen);

        // With no messages in the intent, the helper returns null rather than a ParseResult with a
        // failure status.
        assertNull(helper.parseNfcIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)));
    }

    /** A Wi-Fi credential as a printer writes it: version, then the network's name, key (0x1027) and MAC address (0x1020). */
    private static byte[] printersCredential(String ssid, String key) throws IOException {
        ByteArrayOutputStream credential = new ByteArrayOutputStream();
        DataOutputStream tlv = new DataOutputStream(credential);
        // Each field is a 2-byte type, a 2-byte length and the value, big-endian as
        // DataOutputStream writes them; writeBytes keeps only the low byte of each char, so the
        // length matches the bytes only for one-byte characters.
        tlv.writeShort(0x1045);
        tlv.writeShort(ssid.length());
        tlv.writeBytes(ssid);
        tlv.writeShort(0x1027);
        tlv.writeShort(key.length());
        tlv.writeBytes(key);
        tlv.writeShort(0x1020);
        // The MAC address value is a fixed six bytes long.
        tlv.writeShort(6);
        tlv.write(new byte[]{(byte) 0xa0, (byte) 0xb3, (byte) 0xcc, 0x1d, 0x2e, 0x3f});
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(payload);
        // The credential is wrapped, after five fixed leading bytes, in one more type and length
        // pair whose length is the credential's size; for an 11-character SSID and key that is 15
        // + 15 + 10 = 40 bytes, which gives a 49-byte payload.
        record.write(new byte[]{0x10, 0x4a, 0, 1, 0x10});
        record.writeShort(0x100e);
        record.writeShort(credential.size());
        record.write(credential.toByteArray());
        return payload.toByteArray();
    }

    @Test
    public void aPrintersTagGivesItsNetworkKeyToTouchToPrintAndToTheHandoverConnector() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The scan sees a WPA2 network with the tag's SSID, so the network the tag names is in
        // range and needs a key.
        ScanResult seen = new ScanResult();
        seen.SSID = "HP-Print-42";
        seen.BSSID = "aa:bb:cc:dd:ee:ff";
        seen.capabilities = "[WPA2-PSK-CCMP]";
        shadowOf(wifi).setScanResults(Collections.singletonList(seen));
        // the handover message around the printer's own credential record
        NdefRecord[] records = ((NdefMessage) tagIntent("HP-Print-42").getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0]).getRecords();
        for (int i = 0; i < records.length; i++) {
            // Only the Wi-Fi credential record, found by its MIME type, gets the printer's bytes;
            // its TNF, type and id are kept, so the helper still finds it where the codec put it.
            if ("application/vnd.wfa.wsc".equals(new String(records[i].getType()))) {
                records[i] = new NdefRecord(records[i].getTnf(), records[i].getType(), records[i].getId(),
                        printersCredential("HP-Print-42", "printpass42"));
            }
        }
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});

        // touch to print, with the user's choice not to be asked, joins the printer's network with its key
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        NfcHelper helper = new NfcHelper(screen);
        helper.saveNfcPreference(false);
        ParseResult read = helper.parseNfcIntent(tag);
        helper.switchToNfcPrinterFromListener(null);
        // Android stores a WPA passphrase in double quotes, so the saved key is the tag's key with
        // quotes around it.
        assertEquals("\"printpass42\"", joined(wifi).preSharedKey);

        // so does the handover connector, once the network is seen
        for (WifiConfiguration saved : wifi.getConfiguredNetworks()) {
            // Clears every saved network, so the next check can pass only if the connector saves
            // the network again.
            wifi.removeNetwork(saved.networkId);
        }
        new HandoverConnector().connect(app, new DeviceInfoImpl(read.getParsed()), true, status -> { });
        // The broadcast announces scan results, and idling the main looper delivers it, so the
        // connector can act on the network already in the scan.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"printpass42\"", joined(wifi).preSharedKey);
    }

    /** Wi-Fi is on and the app may use it. */
    private static WifiManager wifiOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        return wifi;
    }

    @Test
    public void aTagForANetworkNotSeenYetKeepsWifiOnToScanForIt() {
        WifiManager wifi = wifiOn();
        // no scan has seen the printer's network yet
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        NfcHelper helper = new NfcHelper(screen);
        helper.saveNfcPreference(false);
        helper.parseNfcIntent(tagIntent("HP-Print-42"));

        helper.switchToNfcPrinterFromListener(null);
        // Wi-Fi must stay enabled while the printer's network has not yet been seen.
        assertTrue(wifi.isWifiEnabled());
        helper.nfcOnDestroy();
    }

    @Test
    public void theSwitchQuestionRecreatedByARotationCanStillBeAnswered() {
        wifiOn();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        NfcHelper helper = new NfcHelper(screen.get());
        // true means the user is asked, so switching shows the question dialog instead of joining.
        helper.saveNfcPreference(true);
        helper.parseNfcIntent(tagIntent("HP-Print-42"));
        helper.switchToNfcPrinterFromListener(null);

        // recreate destroys the activity and builds a new one, so the dialog fragment is restored
        // into the new screen's fragment manager under its tag.
        screen.recreate();
        PrinterConnectDialog question = (PrinterConnectDialog) screen.get().getFragmentManager()
                .findFragmentByTag("NFC_Preferences_Dialog");
        AlertDialog dialog = (AlertDialog) question.getDialog();
        // Answering with the negative button must close the restored dialog, even though the
        // helper was made for the screen from before the rotation.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        helper.nfcOnDestroy();
    }

    private static WifiConfiguration joined(WifiManager wifi) {
        // WifiConfiguration holds the SSID in double quotes, so the match is made on the quoted
        // name.
        for (WifiConfiguration saved : wifi.getConfiguredNetworks()) {
            if ("\"HP-Print-42\"".equals(saved.SSID)) {
                return saved;
            }
        }
        // Failing here with an AssertionError names the cause, instead of a null pointer turning
        // up later in the caller.
        throw new AssertionError("the printer's network is not saved");
    }
}
