package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;
import android.util.Log;

import com.hp.ttstarlib.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The AlternativeCarrierRecord class allows us to get access to the CarrierRecord
 */
public class AlternativeCarrierRecord extends HandoverSelectRecord implements IAlternativeCarrierRecord
{
    /**
     * Per-instance log tag built from the runtime class name.
     */
    final String TAG = getClass().getName();

    private String mCarrierDataRefId;
    private ArrayList<String> mAuxDataReferenceIds;
    private byte mAcPowerState;

    private CarrierRecord mAlternativeCarrierRecord;
    private ArrayList<HandoverSelectRecord> mAuxiliaryRecords;

    AlternativeCarrierRecord(NdefRecord acRecord)
    {
        super(acRecord);
    }

    /**
     * Builds an alternative carrier record from already resolved records; the ID strings are taken
     * from the records' non-empty IDs, so records without an ID are kept but not referenced.
     */
    AlternativeCarrierRecord(CarrierRecord cr, ArrayList<HandoverSelectRecord> auxRecords)
    {
        super(null);

        // Gather reference IDs...
        mAlternativeCarrierRecord = cr;
        if (cr != null)
        {
            byte[] carrierRecordIdBytes = cr.getRecordId();
            if ((carrierRecordIdBytes != null) && (carrierRecordIdBytes.length > 0))
            {
                mCarrierDataRefId = StringUtil.bytesToASCIIString(cr.getRecordId());
            }
        }

        mAuxiliaryRecords = auxRecords;
        if (auxRecords != null)
        {
            mAuxDataReferenceIds = new ArrayList<String>();
            for (HandoverSelectRecord hsRecord : auxRecords)
            {
                byte[] auxRecordId = hsRecord.getRecordId();
                if ((auxRecordId != null) && (auxRecordId.length > 0))
                {
                    String auxRefId = StringUtil.bytesToASCIIString(hsRecord.getRecordId());
                    mAuxDataReferenceIds.add(auxRefId);
                }
            }
        }
    }

    /**
     * Parses this record and resolves the referenced carrier and auxiliary records.
     *
     * @param acRecords The records in which the referenced records are looked up.
     * @return True if this record was parsed; false otherwise.
     */
    boolean parseRecords(NdefRecord[] acRecords)
    {
        boolean result = false;

        // Reference IDs must be parsed first, since both lookups below match on them.
        if (parseRecord())
        {
            //Get the carrier.
            mAlternativeCarrierRecord = getAlternativeCarrierRecord(acRecords);

            //Get the auxiliaries.
            mAuxiliaryRecords = getAuxiliaryRecords(acRecords);

            result = true;
        }

        return result;
    }

    @Override
        /* package */byte getRecordTnf()
    {
        // WKT
        return NdefRecord.TNF_WELL_KNOWN;
    }

    @Override
        /* package */byte[] getRecordType()
    {
        // "ac"
        return "ac".getBytes(Charset.forName("UTF-8"));
    }

    @Override
        /* package */byte[] getRecordPayload()
    {
        return mRecordPayload;
    }

    @Override
    /* package */boolean parseRecord()
    {
        boolean result = super.parseRecord();

        // Parses only when the base class reports not yet parsed and a payload exists; a second
        // call returns the cached state.
        if ((!result) &&
                (mRecordPayload != null))
        {
            try
            {
                //Read the payload byte by byte.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(mRecordPayload);

                //byte 0 is the power state.
                mAcPowerState = (byte) byteArrayInputStream.read();

                //byte 1 is the number of bytes in the carrier data reference ID.
                //bytes ++ are string characters.
                int numBytes = byteArrayInputStream.read();

                // read() returns -1 at end of stream, so a truncated payload makes a negative
                // array size, which is caught below and leaves the record unparsed.
                byte[] refIdBytes = new byte[numBytes];

                for (int i = 0; i < numBytes; i++)
                {
                    refIdBytes[i] = (byte) byteArrayInputStream.read();
                }
                mCarrierDataRefId = StringUtil.bytesToASCIIString(refIdBytes);

                //Next byte (++) contains the number of auxiliary data record references.
                int auxRecordReferenceCount = byteArrayInputStream.read();

                //Process all auxiliary data record reference values if present.
                if (auxRecordReferenceCount > 0)
                {
                    //Create an array list of strings with the size of the collection.
                    mAuxDataReferenceIds = new ArrayList<String>(auxRecordReferenceCount);

                    //Fetch each auxiliary data reference value.
                    for (int i = 0; i < auxRecordReferenceCount; i++)
                    {
                        //next byte is the number of bytes following this is string characters.
                        int auxLength = byteArrayInputStream.read();

                        //Get the auxiliary record reference bytes.
                        byte[] auxRefValue = new byte[auxLength];
                        for (int j = 0; j < auxLength; j++)
                        {
                            auxRefValue[j] = (byte) byteArrayInputStream.read();
                        }
                        mAuxDataReferenceIds.add(StringUtil.bytesToASCIIString(auxRefValue));
                    }
                }
                // Set only after the whole payload is read, so a failure part way leaves
                // mRecordParsed unchanged.
                mRecordParsed = true;
            }
            catch (Exception ex)
            {
                Log.e(TAG, "AlternateCarrierRecord: parseRecord(): Could not parse carrier ID and/or auxiliary IDs: " + ex.getMessage());
            }
        }
        result = mRecordParsed;

        return result;
    }

    private CarrierRecord getAlternativeCarrierRecord(NdefRecord[] acRecords)
    {
        CarrierRecord result = null;

        if ((acRecords != null) && (mCarrierDataRefId != null))
        {
            //Parse all records looking for the carrier type.
            for (NdefRecord record : acRecords)
            {
                byte[] recordIdBytes = record.getId();

                //CarrierRecord identifiers are read as ASCII.
                if ((recordIdBytes != null) && (recordIdBytes.length > 0))
                {
                    String recordId = StringUtil.bytesToASCIIString(recordIdBytes);

                    //The hierarchical ID values will match when the record is found.
                    if (mCarrierDataRefId.equals(recordId))
                    {
                        //When the matching record is found, do additional tests.
                        HandoverSelectRecord hsRecord = getHandoverSelectRecord(record);
                        // The first carrier record with the matching ID wins; a non-carrier match
                        // is logged and the search continues.
                        if (hsRecord instanceof CarrierRecord)
                        {
                            //Cast to the correct derived type then break out as there should only be a single carrier record.
                            result = (CarrierRecord) hsRecord;
                            // The power state lives in this record but is applied to the carrier
                            // so it can report it.
                            result.setCarrierPowerState(mAcPowerState);
                            break;
                        }
                        else
                        {
                            //The matching record is not a carrier record.
                            if (hsRecord != null)
                            {
                                Log.e(TAG, "Not a carrier record: " + hsRecord.getClass().getName());
                            }
                            else
                            {
                                Log.e(TAG, "Not a carrier record: HandoverSelectRecord is null");
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private ArrayList<HandoverSelectRecord> getAuxiliaryRecords(NdefRecord[] acRecords)
    {
        ArrayList<HandoverSelectRecord> result = null;

        if ((acRecords != null) && (mAuxDataReferenceIds != null))
        {
            //Reserve the size of the array.
            result = new ArrayList<HandoverSelectRecord>(mAuxDataReferenceIds.size());

            //Fetch each auxiliary record by looking through the set of multiple record matches.
            HandoverSelectRecord hsRecord;

            //Run the collection looking for each auxiliary record.
            for (String auxDataRefId : mAuxDataReferenceIds)
            {
                // Only the first record with a matching ID is taken per reference; unmatched
                // references are skipped, so the result may be shorter than the ID list and may
                // hold nulls.
                for (NdefRecord record : acRecords)
                {
                    byte[] recordIdBytes = record.getId();

                    //CarrierRecord identifiers are read as ASCII.
                    if ((recordIdBytes != null) && (recordIdBytes.length > 0))
                    {
                        String recordId = StringUtil.bytesToASCIIString(recordIdBytes);

                        //The hierarchical Id's will match.
                        if (auxDataRefId.equals(recordId))
                        {
                            hsRecord = getHandoverSelectRecord(record);

                            //Auxiliary records in the collection can be of any HandoverSelectRecord type and should not be instanceof tested.
                            result.add(hsRecord);
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public CarrierRecord getCarrierRecord()
    {
        return mAlternativeCarrierRecord;
    }

    @Override
    public ArrayList<HandoverSelectRecord> getAuxiliaryRecords()
    {
        return mAuxiliaryRecords;
    }
}
