package com.hp.handover;

import android.nfc.NdefMessage;

import java.util.ArrayList;

/**
 * Interface describing a factory supporting the building and parsing of NDEF
 * messages.
 */
public interface NdefFactory {
    /**
     * Encodes the groups and the ungrouped single records into one NDEF message.
     */
    NdefMessage buildMessage(ArrayList<RecordGroup> recordGroups, ArrayList<NfcRecord> singles);
    NfcMessage parse(NdefMessage ndefMessage);
    /**
     * Wraps a carrier and its nested records into an alternate carrier record.
     */
    AlternateCarrierRecord createRecord(CarrierRecord carrierRecord, ArrayList<NfcRecord> nestedRecords);
    <T extends NfcRecord> T createRecordOf(Class<T> recordClass);
}
