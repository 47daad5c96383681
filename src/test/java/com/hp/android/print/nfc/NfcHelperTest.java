package com.hp.android.print.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

import com.hp.handover.DeviceInfoImpl;
import com.hp.handover.NdefMessageCodec;
import com.hp.handover.NfcRecord;
import com.hp.handover.PrinterInfoRecord;
import com.hp.handover.RecordGroup;
import com.hp.handover.WifiCredentialRecord;
import com.hp.nfc.ParseResult;
import com.hp.nfc.ParseStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Touching a printer's tag hands the screen an NDEF_DISCOVERED intent; the NFC helper reads the
 * printer's handover message from it.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcHelperTest {

    /** The intent a touched printer's tag gives, naming the printer's Wi-Fi network. */
    public static Intent tagIntent(String ssid) {
        NdefMessageCodec codec = new NdefMessageCodec();
        WifiCredentialRecord wifi = codec.createRecordOf(WifiCredentialRecord.class);
        wifi.setSsid(ssid);
        ArrayList<NfcRecord> aux = new ArrayList<NfcRecord>();
        aux.add(codec.createRecordOf(PrinterInfoRecord.class));
        ArrayList<RecordGroup> groups = new ArrayList<RecordGroup>();
        groups.add(codec.createRecord(wifi, aux));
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
        assertEquals("HP-Print-42", new DeviceInfoImpl(result.getParsed()).getWsc().getSsid());
    }

    @Test
    public void intentWithoutATagMessageIsRejected() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        NfcHelper helper = new NfcHelper(screen);

        assertNull(helper.parseNfcIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)));
    }
}
