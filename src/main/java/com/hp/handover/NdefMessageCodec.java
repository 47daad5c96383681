package com.hp.handover;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * Default implementation of an {@link com.hp.handover.NdefFactory}.
 *
 */
public class NdefMessageCodec implements NdefFactory {
    /**
     * Reusable empty byte[] to avoid null checks.
     */
    public static final byte[] EMPTY = new byte[] {};

    /**
     * Helpful for logging messages.
     */
    final String logTag = getClass().getName();

    /**
     * Builds an {@link android.nfc.NdefMessage} from an array of alternate carriers and a secondary
     * array of {@link com.hp.handover.NfcRecord}s.
     *
     * @param groups The groups of carriers to build into the message.
     * @param records The NfcRecords to build into the message.
     * @return an {@link android.nfc.NdefMessage}.
     */
    @Override
    public NdefMessage buildMessage(ArrayList<RecordGroup> groups, ArrayList<NfcRecord> records) {
        NdefMessage message = null;

        ArrayList<NdefRecord> ndefRecords = new ArrayList<NdefRecord>();

        //  All messages start with a Handover Select, with an inner list of alternate carriers.
        HandoverSelectRecord outer = new HandoverSelectRecord(groups, records);
        // The Handover Select record always comes first, and parse() reads it from records[0].
        byte[] payload = outer.getPayloadBytes();
        NdefRecord record = new NdefRecord(outer.getKind(), outer.getTypeBytes(), EMPTY, payload);
        ndefRecords.add(record);

        //  Add the service entries:
        //      each group is formatted with an outer carrier and 0, 1, or more inner records
        if (groups != null && groups.size() > 0) {
            for (RecordGroup group : groups) {
                byte[] level1id = group.getType().getId();
                byte[] level1type = group.getType().getTypeBytes();
                byte[] level1payload = group.getType().getPayloadBytes();

                // Nulls become empty arrays because an NdefRecord needs non-null type, id and
                // payload.
                record = new NdefRecord(
                        group.getType().getKind(),
                        level1type != null ? level1type : EMPTY,
                        level1id != null ? level1id : EMPTY,
                        level1payload != null ? level1payload : EMPTY);
                ndefRecords.add(record);

                ArrayList<NfcRecord> nestedRecords = group.getRecords();
                if (nestedRecords != null) {
                    for (NfcRecord r : nestedRecords) {
                        byte[] l2type = r.getTypeBytes();
                        byte[] l2id = r.getId();
                        byte[] l2payload = r.getPayloadBytes();

                        record = new NdefRecord(
                                r.getKind(),
                                l2type != null ? l2type : EMPTY,
                                l2id != null ? l2id : EMPTY,
                                l2payload != null ? l2payload : EMPTY);
                        ndefRecords.add(record);
                    }
                }
            }
        }

        //  Add the auxiliary records; each is just a simple record
        if (records != null && records.size() > 0) {
            for (NfcRecord r : records) {

                // Auxiliary records get no null replacement, so a null type, id or payload goes
                // straight to NdefRecord.
                record = new NdefRecord(
                        r.getKind(),
                        r.getTypeBytes(),
                        r.getId(),
                        r.getPayloadBytes());
                ndefRecords.add(record);
            }
        }

        NdefRecord[] message0 = new NdefRecord[ndefRecords.size()];
        ndefRecords.toArray(message0);

        message = new NdefMessage(message0);
        return message;
    }

    /**
     * Builds an {@link com.hp.handover.AlternateCarrierRecord} from a carrier record and a (0..n) list of
     * auxiliary {@link com.hp.handover.NfcRecord}s.
     *
     * @param record The CarrierRecord to build into the alternate carrier.
     * @param extras Any additional NfcRecords to included in the alternate carrier.
     *
     * @return a buildable AlternateCarrierRecord.
     */
    @Override
    public AlternateCarrierRecord createRecord(CarrierRecord record, ArrayList<NfcRecord> extras) {
        if (record != null) {
            return new AlternateCarrierRecord(record, extras);
        }
        return null;
    }

    /**
     * Creates an object of the type specified.
     *
     * @param type The NfcRecord-derived type of the record.
     * @param <T> The NfcRecord-derived type.
     *
     * @return the NfcRecord, or null.
     */
    @Override
    public <T extends NfcRecord> T createRecordOf(Class<T> type) {
        if (type != null) {
            // TNF 0 with empty fields is the empty record, used as a placeholder so the
            // constructor gets a valid NdefRecord.
            NdefRecord record = new NdefRecord((short)0x00, EMPTY, EMPTY, EMPTY);
            try {
                // The record type must declare a constructor that takes an NdefRecord; otherwise
                // this returns null.
                Constructor<T> ctor = type.getDeclaredConstructor(new Class[] { NdefRecord.class });
                T carrier = ctor.newInstance(new Object[] { record });
                return carrier;
            } catch (InstantiationException e) {
                Log.e(logTag, "InstantiationException - Cloud not create record: " + e.getMessage());
                e.printStackTrace();
                return null;
            } catch (IllegalAccessException e) {
                Log.e(logTag, "IllegalAccessException - Cloud not create record: " +  e.getMessage());
                e.printStackTrace();
                return null;
            } catch (InvocationTargetException e) {
                Log.e(logTag, "InvocationTargetException - Cloud not create record: " + e.getMessage());
                e.printStackTrace();
                return null;
            } catch (NoSuchMethodException e) {
                Log.e(logTag, "NoSuchMethodException - Cloud not create record: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Parses an {@link android.nfc.NdefMessage} into a ParsedMessage.
     *
     * @param message The NdefMessage to parse.
     * @return an {@link com.hp.handover.NfcMessage} record.
     */
    @Override
    public NfcMessage parse(NdefMessage message) {
        ParsedMessage msg = null;

        if (message != null) {
            //  Do the initial parse of the raw bytes into NdefRecords:
            NdefRecord[] records = message.getRecords();
            // records[0] is taken without a length check; an empty message would throw here.
            HandoverSelectRecord hs = new HandoverSelectRecord(records[0], records);
            if (hs.parse()) {
                ArrayList<RecordGroup> groups = hs.getAlternativeCarriers();
                // The result is null when the Handover Select fails to parse or carries no carrier
                // groups.
                if (groups != null) {
                    msg =
                            new ParsedMessage(
                                    groups,
                                    hs.getAuxiliaryRecords() //  May be null
                            );
                }
            }
        }
        return msg;
    }
}
