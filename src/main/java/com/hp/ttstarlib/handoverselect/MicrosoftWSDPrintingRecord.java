package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;
import android.util.Log;

import com.hp.ttstarlib.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * This class provides methods to create, write and read Microsoft WSD Printing specific NDEF record.
 */
public class MicrosoftWSDPrintingRecord extends CarrierRecord
{
    /** The name of this class. It is used in the logs. */
    final String TAG = this.getClass().getName();

    /** The WSD Printing association type. */
    private NdefCommonConstants.WsdOobAssociationType mAssociationType;

    /** The meaning of this field depends on the AssociationType. */
    private int mFlags = -1;

    /** Connection string for a WSD Device. */
    private String mConnectionString;

    /**
     * Constructor for this builder class. It creates an empty Microsoft WSD Printing Java object.
     */
    MicrosoftWSDPrintingRecord(NdefRecord ndefRecord)
    {
        super(ndefRecord);
    }

    /**
     * Gets the specific TNF value for the NDEF record.
     * 
     * @return the TNF as per the specific record rules.
     */
    @Override
    byte getRecordTnf()
    {
        return NdefRecord.TNF_MIME_MEDIA;
    }

    /**
     * Gets the specific RTD value for the NDEF record.
     * 
     * @return the RTD as per the specific record rules.
     */
    @Override
    byte[] getRecordType()
    {
        return NdefCommonConstants.MIME_RECORD_TYPE_APP_VND_MS_WSD_OOB.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Gets the specific payload value for the NDEF record.
     * 
     * @return the payload as per the specific record rules.
     */
    @Override
    byte[] getRecordPayload()
    {
        byte[] associationType = null;
        byte[] flags = null;
        byte[] connectionLenBs = null;
        byte[] connectionBs = null;

        // Association Type. Required. Can be set to the following: ProximityPairing (0x00000003).
        if (mAssociationType != null)
        {
            associationType = StringUtil.intToBytes(mAssociationType.mValue);
        }
        else
        {
            // Provide default value.
            associationType = new byte[] { 0, 0, 0, 3 };
        }

        // Flags. Required. When unknown, set to zero (0x00000000).
        if (mFlags == -1)
        {
            // Provide default value.
            flags = new byte[] { 0, 0, 0, 0 };
        }
        else
        {
            flags = StringUtil.intToBytes(mFlags);
        }

        // Connection String. Optional.
        if (mConnectionString != null)
        {
            connectionLenBs = StringUtil.shortToBytes((short) mConnectionString.length());
            connectionBs = StringUtil.stringToBytesASCII(mConnectionString);
        }

        return StringUtil.concatBytes(associationType,
                                      StringUtil.concatBytes(flags,
                                                             StringUtil.concatBytes(connectionLenBs, connectionBs)));
    }

    /**
     * Parses the current NDEF record to Microsoft WSD Printing object.
     * 
     * @return true if no errors met during parsing, false otherwise.
     */
    @Override
    boolean parseRecord()
    {
        if (!super.parseRecord() && mRecordPayload != null)
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(mRecordPayload, 0, mRecordPayload.length);

            // Association Type.
            int value = StringUtil.bytesToInt(StringUtil.bytesFromStream(bis, 4));
            if (value == NdefCommonConstants.WsdOobAssociationType.ProximityPairing.mValue)
            {
                mAssociationType = NdefCommonConstants.WsdOobAssociationType.ProximityPairing;
            }

            // Flags.
            mFlags = StringUtil.bytesToInt(StringUtil.bytesFromStream(bis, 4));

            // Connection String.
            int connectionLenBs = StringUtil.bytesToShort(StringUtil.bytesFromStream(bis, 2));
            if (connectionLenBs > bis.available())
            {
                Log.e(TAG, "invalid length for connectionStringSize: " + connectionLenBs);
                connectionLenBs = bis.available();
            }
            if (connectionLenBs > 0)
            {
                mConnectionString = StringUtil.bytesToString(StringUtil.bytesFromStream(bis, connectionLenBs));
            }

            // Mark the record as parsed.
            mRecordParsed = true;
        }
        return mRecordParsed;
    }

    /**
     * Gets the Association Type.
     * 
     * @return the Association Data Type if parsed from NDEF record, null otherwise.
     */
    public NdefCommonConstants.WsdOobAssociationType getAssociationType()
    {
        return mAssociationType;
    }

    /**
     * Gets the Flags.
     * 
     * @return the Flags if parsed from NDEF record, -1 otherwise.
     */
    public int getFlags()
    {
        return mFlags;
    }

    /**
     * Gets the Connection String.
     * 
     * @return the Connection String if parsed from NDEF record, null otherwise.
     */
    public ArrayList<String> getConnectionString()
    {
        ArrayList<String> strings = null;
        // Connection String (optional)
        if (mConnectionString != null)
        {
            strings = new ArrayList<String>();
            String[] connectionStrings = mConnectionString.split("\u0000");
            for (String connectionString : connectionStrings)
            {
                strings.add(connectionString);
            }
        }
        return strings;
    }

    /**
     * Sets the Association Type. This method is used for building a NDEF record.
     * 
     * @param data the Association Type
     */
    public void setAssociationType(NdefCommonConstants.WsdOobAssociationType data)
    {
        mAssociationType = data;
    }

    /**
     * Sets the Flags. This method is used for building a NDEF record.
     * 
     * @param flags The Flags
     */
    public void setFlags(int flags)
    {
        mFlags = flags;
    }

    /**
     * Sets the Connection String.
     * 
     * @param strings the Connection String
     */
    public void setConnectionString(ArrayList<String> strings)
    {
        if (strings != null)
        {
            mConnectionString = "";
            for (String string : strings)
            {
                mConnectionString += string + "\u0000";
            }
            mConnectionString += "\u0000";
        }
        else
        {
            mConnectionString = null;
        }
    }
}
