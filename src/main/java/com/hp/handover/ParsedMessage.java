package com.hp.handover;

import java.util.ArrayList;

/**
 * Represents a parsed {@link android.nfc.NdefMessage}.
 *
 * Note: This type is immutable. No methods are provided for changing the inner components. To construct
 * or change an NDEF message, use NdefFactory.
 *
 */
public class ParsedMessage implements NfcMessage {
    private ArrayList<RecordGroup> serviceEntries;
    private ArrayList<NfcRecord> standaloneRecords;

    /**
     * Both lists are kept by reference and may be null; the getters return them as they are.
     */
    ParsedMessage(ArrayList<RecordGroup> groups, ArrayList<NfcRecord> extraRecords) {
        serviceEntries = groups;
        standaloneRecords = extraRecords;
    }

    /**
     * Gets the first carrier record of a record group that matches the requested type
     * and parses successfully.
     *
     * @param type The CarrierRecord-derived type to be searched for.
     * @param <T>   The CarrierRecord-derived type.
     * @return the record whose class is the requested type, or <b>null</b> if not found.
     */
    @Override
    public <T extends CarrierRecord> T getRecord(Class<T> type) {
        if (serviceEntries != null && type != null) {
            for (RecordGroup group : serviceEntries) {
                CarrierRecord record = group.getType();
                // The class must match exactly, so subclasses of type are not returned. A group
                // whose record fails to parse is skipped, and the search goes on to later groups.
                if (record.getClass() == type && record.parse()) {
                    return type.cast(record);
                }
            }
        }
        return null;
    }

    /**
     * Gets the specified record -- or record group.
     *
     * @param wrapperType The CarrierRecord-derived type that is the wrapping member.
     * @param recordType  The NfcRecord-derived nested type.
     * @param <U>         The CarrierRecord that the alternate carrier data should be parsed to.
     * @param <T>         The NfcRecord-derived type to return.
     * @return the wrapping record when recordType is null or is the wrapper's own type;
     *  otherwise the first nested record of recordType. <b>null</b> if not found.
     *
     */
    @Override
    public <U extends CarrierRecord, T extends NfcRecord> T getNestedRecord(Class<U> wrapperType, Class<T> recordType) {
        if (serviceEntries != null) {
            for (RecordGroup group : serviceEntries) {
                CarrierRecord r = group.getType();
                if (wrapperType == r.getClass()) {
                    // A wrapper of recordType itself is returned once it parses.
                    if (r.getClass() == recordType && recordType != null && r.parse()) {
                        return recordType.cast(r);
                    }
                    // A null recordType asks for the wrapper; the cast is unchecked, so a wrong T
                    // fails at the caller.
                    if (recordType == null && r.parse()) {
                        return ((T) r);
                    }
                    ArrayList<NfcRecord> records = group.getRecords();
                    if (records != null) {
                        for (NfcRecord record : records) {
                            // Only the nested records of matching wrappers are searched, and the
                            // first one that parses is returned.
                            if (record.getClass() == recordType && recordType != null && record.parse()) {
                                return recordType.cast(record);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets this message's record groups, or null.
     *
     * @return the list of CarrierRecords, or null.
     */
    @Override
    public ArrayList<RecordGroup> getRecordGroups() {
        if (serviceEntries != null) {
            for (RecordGroup group : serviceEntries) {
                CarrierRecord r = group.getType();
                if (r != null) {
                    // Parse results are ignored here; the groups are returned whether or not their
                    // records parse.
                    r.parse();
                }
                ArrayList<NfcRecord> records = group.getRecords();
                if (records != null) {
                    for (NfcRecord record : records) {
                        record.parse();
                    }
                }
            }
        }
        return serviceEntries;
    }

    /**
     * Gets a list of the auxiliary records, or null.
     *
     * @return the list of NfcRecords, or null.
     */
    @Override
    public ArrayList<NfcRecord> getRecordList() {
        if (standaloneRecords != null) {
            for (NfcRecord record : standaloneRecords) {
                // Every record is parsed for its side effects, but records that fail are still
                // returned.
                record.parse();
            }
        }
        return standaloneRecords;
    }

    /**
     * Gets all nested records of the first record group whose carrier is of the given type.
     *
     * @param type The type of the group's carrier record.
     * @param <T>  The NfcRecord-derived type.
     * @return the group's nested NfcRecords if all of them parse, or <b>null</b>.
     */
    @Override
    public <T extends NfcRecord> ArrayList<NfcRecord> getRecordsOf(Class<T> type) {
        if (serviceEntries != null && type != null) {
            for (RecordGroup group : serviceEntries) {
                CarrierRecord r = group.getType();
                // This compares the group's carrier class, not the nested record class, so type
                // names the carrier.
                if (r.getClass() == type) {
                    ArrayList<NfcRecord> records = group.getRecords();
                    if (records != null) {
                        boolean allParsed = true;
                        for (NfcRecord record : records) {
                            if (!record.parse()) {
                                allParsed = false;
                                break;
                            }
                        }
                        if (allParsed) {
                            return records;
                        }
                    }
                    // Only the first matching group is tried; a failed parse or a null list
                    // returns null without checking later groups.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Gets the first NfcRecord of the requested type.
     *
     * @param type The NfcRecord-derived type to search for.
     * @param <T>  The NfcRecord-derived type to search for.
     * @return the matching NfcRecord, or <b>null</b>.
     */
    @Override
    public <T extends NfcRecord> T getFirstOf(Class<T> type) {
        if (standaloneRecords != null && type != null) {
            for (NfcRecord record : standaloneRecords) {
                // This is an exact class match, and the first record that parses wins.
                if (record.getClass() == type && record.parse()) {
                    return type.cast(record);
                }
            }
        }
        return null;
    }
}
