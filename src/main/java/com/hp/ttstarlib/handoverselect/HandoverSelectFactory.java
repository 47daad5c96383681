package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * Builds and reads Handover Select NDEF messages. The first record carries the Handover Select
 * header, and carrier, auxiliary and dangling records follow it.
 */
public class HandoverSelectFactory implements IHandoverSelectFactory {
    /**
     * Shared zero-length array, used because NdefRecord fields need an array where a record gives
     * none.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    final String TAG = getClass().getName();

    /**
     * Parse the NdefMessage intended for Handover Select.
     * @param ndefMessage NdefMessage for Handover Select
     * @return null if the message is invalid, otherwise the parsed Handover Select
     */
    @Override
    public IHandoverSelect parseMessage(NdefMessage ndefMessage) {
        IHandoverSelect hs = null;
        ArrayList<IAlternativeCarrierRecord> acRecords;
        if (ndefMessage != null) {
            NdefRecord[] records = ndefMessage.getRecords();
            // Assumes the message has at least one record and treats the first one as the Handover
            // Select header.
            FirstHandoverSelectRecord firstHsRecord = new FirstHandoverSelectRecord(records[0], records);
            if (firstHsRecord.parseRecord()) {
                acRecords = firstHsRecord.getAlternativeCarriers();
                // A header that parses but yields no carrier list gives null, the same result as
                // an invalid message.
                if (acRecords != null)
                    hs = new HandoverSelect(acRecords, firstHsRecord.getDanglingRecords());
            }
        }
        return hs;
    }

    /**
     * Creates a NdefMessage based on the alternative carriers and handover select records passed as an argument.
     *
     * @param acRecords
     *            List of Alternative Carrier Records.
     * @param danglingRecords
     *            List of additional Handover Select Records.
     * @return NdefMessage that holds all the records associated to the Handover Select and Alternative Carriers.
     */
    @Override
    public NdefMessage createMessage(ArrayList<IAlternativeCarrierRecord> acRecords, ArrayList<HandoverSelectRecord> danglingRecords) {
        ArrayList<NdefRecord> recordList = new ArrayList<NdefRecord>();
        NdefRecord firstRecord;

        FirstHandoverSelectRecord firstHsRecord = new FirstHandoverSelectRecord(acRecords, danglingRecords);
        // Add first Record
        byte[] hsPayload = firstHsRecord.getRecordPayload();
        // The header record is always written first with an empty ID, even when both lists are
        // empty.
        firstRecord = new NdefRecord((short) firstHsRecord.getRecordTnf(), firstHsRecord.getRecordType(),  EMPTY_BYTE_ARRAY, hsPayload);
        recordList.add(firstRecord);

        if ((acRecords != null) && (acRecords.size() > 0)) {
            // Add Carrier Records
            for (IAlternativeCarrierRecord acRecord : acRecords) {
                NdefRecord ndefCarrierRecord;
                byte[] recordId = acRecord.getCarrierRecord().getRecordId();
                byte[] recordType = acRecord.getCarrierRecord().getRecordType();
                byte[] recordPayload = acRecord.getCarrierRecord().getRecordPayload();
                short tnf = (short) acRecord.getCarrierRecord().getRecordTnf();
                // Null type, ID or payload become empty arrays before the NdefRecord is built.
                if (recordType == null)
                    recordType = EMPTY_BYTE_ARRAY;
                if (recordId == null)
                    recordId = EMPTY_BYTE_ARRAY;
                if (recordPayload == null)
                    recordPayload = EMPTY_BYTE_ARRAY;
                ndefCarrierRecord = new NdefRecord(tnf, recordType, recordId, recordPayload);
                recordList.add(ndefCarrierRecord);
                // Add auxiliary Records
                if (acRecord.getAuxiliaryRecords() != null) {
                    // Each carrier's auxiliary records are written right after that carrier, so
                    // the message order keeps the carrier grouping.
                    for (HandoverSelectRecord hsRecord : acRecord.getAuxiliaryRecords()) {
                        NdefRecord ndefAuxRecord;
                        byte[] hsRecordType = hsRecord.getRecordType();
                        byte[] hsRecordId = hsRecord.getRecordId();
                        byte[] hsRecordPayload = hsRecord.getRecordPayload();
                        short auxTnf = (short) hsRecord.getRecordTnf();
                        if (hsRecordType == null)
                            hsRecordType = EMPTY_BYTE_ARRAY;
                        if (hsRecordId == null)
                            hsRecordId = EMPTY_BYTE_ARRAY;
                        if (hsRecordPayload == null)
                            hsRecordPayload = EMPTY_BYTE_ARRAY;
                        ndefAuxRecord = new NdefRecord(auxTnf, hsRecordType, hsRecordId, hsRecordPayload);
                        recordList.add(ndefAuxRecord);
                    }
                }
            }
        }

        if ((danglingRecords != null) && (danglingRecords.size() > 0)) {
            // Add dangling Records
            for (HandoverSelectRecord danglingRecord : danglingRecords) {
                // Unlike the carrier and auxiliary records, dangling record fields go to
                // NdefRecord without the null-to-empty fallback.
                NdefRecord ndefDanglingRecord = new NdefRecord((short) danglingRecord.getRecordTnf(), danglingRecord.getRecordType(),danglingRecord.getRecordId(), danglingRecord.getRecordPayload());
                recordList.add(ndefDanglingRecord);
            }
        }
        NdefRecord[] records = new NdefRecord[recordList.size()];
        recordList.toArray(records);
        return new NdefMessage(records);
    }

	/**
	 * Instantiates a record using reflection.
	 *
	 * @param recordClass
	 *            Class of the record to be created.
	 * @return the created record or null if it could not be created.
	 */
    @Override
    public <T extends HandoverSelectRecord> T createRecord(Class<T> recordClass) {
        T handoverSelectRecord = null;
        if (recordClass != null) {
            // Placeholder record with TNF 0 and empty type, ID and payload, passed to the record
            // class's NdefRecord constructor.
            NdefRecord nfcRecord = new NdefRecord((short) 0x00,  EMPTY_BYTE_ARRAY, EMPTY_BYTE_ARRAY, EMPTY_BYTE_ARRAY);
            try {
                // The class needs a declared constructor that takes one NdefRecord. Any reflection
                // failure is logged and leads to a null result.
                handoverSelectRecord = recordClass.getDeclaredConstructor(NdefRecord.class).newInstance(nfcRecord);
            } catch (InstantiationException e) {
                Log.e(TAG, "InstantiationException - Cloud not create record: " + e.getMessage());
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException - Cloud not create record: " + e.getMessage());
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.e(TAG, "InvocationTargetException - Cloud not create record: " + e.getMessage());
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "NoSuchMethodException - Cloud not create record: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return handoverSelectRecord;
    };

	/**
	 * Factory operation to create an Alternative Carrier Record.
     *
	 * @param cr
	 *            Carrier Record
	 * @param auxRecords
	 *            Auxiliary Records
	 * @return a new Alternative Carrier Record, or null if the carrier record is null.
     */
    @Override
    public AlternativeCarrierRecord createAcRecord(CarrierRecord cr, ArrayList<HandoverSelectRecord> auxRecords) {
        AlternativeCarrierRecord acRecord = null;
        // A null carrier gives null. The auxiliary list is passed through unchecked and may itself
        // be null.
        if (cr != null) {
    //      TODO: Check types of auxiliary records

            acRecord = new AlternativeCarrierRecord(cr, auxRecords);
        }
        return acRecord;
    }

};
