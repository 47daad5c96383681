package com.hp.handover;

import java.util.ArrayList;

/**
 * This message describes an NFC message, which is essentially a formatted
 * array of multiple NDEF records
 */
public interface NfcMessage {
    <T extends CarrierRecord> T getRecord(Class<T> recordClass);

    <U extends CarrierRecord, T extends NfcRecord> T getNestedRecord(Class<U> parentClass, Class<T> recordClass);

    /**
     * Carrier records together with their nested records. May be null.
     */
    ArrayList<RecordGroup> getRecordGroups();

    /**
     * Records outside any carrier group. DeviceInfoImpl iterates this without a null check.
     */
    ArrayList<NfcRecord> getRecordList();

    <T extends NfcRecord> ArrayList<NfcRecord> getRecordsOf(Class<T> recordClass);

    <T extends NfcRecord> T getFirstOf(Class<T> recordClass);
}
