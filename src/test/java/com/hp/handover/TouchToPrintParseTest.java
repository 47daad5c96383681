/*
 * Each handover test builds a tag message with NdefMessageCodec, in which a Wi-Fi credential
 * record carries a printer info record, wraps it in an intent and parses it with
 * NfcTagReader.parseNdefIntent. DeviceInfoImpl then pulls the credentials out of the parsed
 * result. Further tests cover a shortened Wi-Fi payload, intents with no message or with a
 * non-handover message, and TlvReader's decoding of raw bytes.
 */
package com.hp.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.hp.handover.NfcConstants.AuthenticationType;
import com.hp.handover.NfcConstants.EncryptionType;
import com.hp.nfc.ParseResult;
import com.hp.nfc.ParseStatus;
import com.hp.nfc.tag.NfcTagReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * A printer's tag holds a handover select message; touching it gives the app an NDEF_DISCOVERED
 * intent, which is read with the codec the NFC helper uses, down to the printer's Wi-Fi
 * credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchToPrintParseTest {

    /**
     * Same tag without a printer ID.
     */
    private static NdefMessage printerTag(String ssid, String key) {
        return printerTag(ssid, key, null);
    }

    private static NdefMessage printerTag(String ssid, String key, String printerId) {
        NdefMessageCodec codec = new NdefMessageCodec();
        // Authentication and encryption are fixed; only the SSID and key vary between tests.
        WifiCredentialRecord wifi = codec.createRecordOf(WifiCredentialRecord.class);
        wifi.setSsid(ssid);
        wifi.setNetworkKey(key);
        wifi.setAuthType(AuthenticationType.WPA2_PERSONAL);
        wifi.setEncryptionType(EncryptionType.AES);
        PrinterInfoRecord printer = codec.createRecordOf(PrinterInfoRecord.class);
        printer.setDeviceName("Printer 42");
        // The ID is only set when a test asks for one, so the printer record goes onto the tag
        // with that ID.
        if (printerId != null) {
            printer.setId(printerId.getBytes());
        }
        ArrayList<NfcRecord> aux = new ArrayList<NfcRecord>();
        aux.add(printer);
        ArrayList<RecordGroup> groups = new ArrayList<RecordGroup>();
        // One group: the Wi-Fi carrier with the printer record as its auxiliary record;
        // buildMessage gets null as its second argument.
        groups.add(codec.createRecord(wifi, aux));
        return codec.buildMessage(groups, null);
    }

    private static Intent tagIntent(NdefMessage message) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // The extra is an array even when it holds one message.
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        return intent;
    }

    @Test
    public void tagWithWifiCarrierGivesThePrintersCredentials() {
        // The key is passed as plain text and is expected back unchanged.
        ParseResult result = NfcTagReader.parseNdefIntent(new NdefMessageCodec(), tagIntent(printerTag("HP-Print-42", "70:61:73:73")));

        assertEquals(ParseStatus.SUCCESS, result.getStatus());
        WifiCredentialRecord wsc = new DeviceInfoImpl(result.getParsed()).getWsc();
        assertNotNull(wsc);
        assertEquals("HP-Print-42", wsc.getSsid());
        assertEquals("70:61:73:73", wsc.getNetworkKey());
        assertEquals(AuthenticationType.WPA2_PERSONAL, wsc.getAuthType());
        assertEquals(EncryptionType.AES, wsc.getEncryptionType());
    }

    @Test
    public void printerRecordThatAlreadyHasAnIdIsWrittenWithItsCarrier() {
        ParseResult result = NfcTagReader.parseNdefIntent(new NdefMessageCodec(), tagIntent(printerTag("HP-Print-42", "70:61:73:73", "printer")));

        // The printer record is looked up nested under the Wi-Fi record, even though it carries
        // its own ID.
        PrinterInfoRecord printer = result.getParsed().getNestedRecord(WifiCredentialRecord.class, PrinterInfoRecord.class);
        assertNotNull(printer);
        assertEquals("Printer 42", printer.getDeviceName());
    }

    @Test
    public void tagWhoseWifiVersionIsEmptyStillGivesTheCredentials() {
        NdefRecord[] records = printerTag("HP-Print-42", "70:61:73:73").getRecords();
        for (int i = 0; i < records.length; i++) {
            // Finds the Wi-Fi credential record by its MIME type string.
            if ("application/vnd.wfa.wsc".equals(new String(records[i].getType()))) {
                // the version element (tag 4170) with a length of 0 instead of 1
                byte[] payload = records[i].getPayload();
                // The new payload is one byte shorter: bytes 0 to 3 (tag and two-byte length) are
                // copied, the low length byte is zeroed, byte 4 (the single value byte) is dropped
                // and the rest shifts down one place; this assumes the version element comes
                // first.
                byte[] empty = new byte[payload.length - 1];
                System.arraycopy(payload, 0, empty, 0, 4);
                empty[3] = 0;
                System.arraycopy(payload, 5, empty, 4, payload.length - 5);
                // Rebuilt with the same TNF, type and ID; only the payload changes.
                records[i] = new NdefRecord(records[i].getTnf(), records[i].getType(), records[i].getId(), empty);
            }
        }

        ParseResult result = NfcTagReader.parseNdefIntent(new NdefMessageCodec(), tagIntent(new NdefMessage(records)));

        assertEquals(ParseStatus.SUCCESS, result.getStatus());
        assertEquals("HP-Print-42", new DeviceInfoImpl(result.getParsed()).getWsc().getSsid());
    }

    @Test
    public void intentWithoutMessageIsNoTag() {
        // The intent has no EXTRA_NDEF_MESSAGES at all.
        ParseResult result = NfcTagReader.parseNdefIntent(new NdefMessageCodec(), new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));

        assertEquals(ParseStatus.NO_MESSAGE, result.getStatus());
        assertNull(result.getParsed());
    }

    @Test
    public void messageThatIsNoHandoverSelectIsInvalid() {
        // A single URI record, with no handover select record.
        NdefMessage uri = new NdefMessage(NdefRecord.createUri("http://printer.local/"));

        ParseResult result = NfcTagReader.parseNdefIntent(new NdefMessageCodec(), tagIntent(uri));

        assertEquals(ParseStatus.INVALID_MESSAGE, result.getStatus());
    }

    @Test
    public void entryWhoseLengthRunsPastTheDataEndsTheRead() {
        // tag 4165, length 9, but only two value bytes follow
        TlvReader reader = new TlvReader(new byte[]{0x10, 0x45, 0, 9, 'a', 'b'}, false);

        // The declared length, 9, exceeds the 2 bytes left, so next gives null rather than a
        // partial entry.
        assertNull(reader.next());
    }

    @Test
    public void entriesAreReadInTurnWithBigEndianTagsAndLengths() {
        // Worked bytes: 0x10 0x45 is tag 4165 with length 0x0002, value "ok"; then 0x10 0x26 is
        // tag 4134 with length 1 and value 7; after that the data is used up.
        TlvReader reader = new TlvReader(new byte[]{0x10, 0x45, 0, 2, 'o', 'k', 0x10, 0x26, 0, 1, 7}, false);

        TlvEntry first = reader.next();
        TlvEntry second = reader.next();

        assertEquals(4165, first.getTag());
        assertEquals("ok", new String(first.getValue()));
        assertEquals(4134, second.getTag());
        assertEquals(7, second.getValue()[0]);
        assertNull(reader.next());
    }
}
