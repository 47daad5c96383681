package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The device information record.
 *
 */
public class DeviceInformationRecord extends HandoverSelectRecord
{
    //TLVs.
    private static final int TYPE_DEVICE_INFO_VENDOR_NAME = 1;
    private static final int TYPE_DEVICE_INFO_MODEL_NAME = 2;

    public static final String HEWLETT_PACKARD = "Hewlett Packard";

    private int mVersion;
    private String mVendorName;
    private String mModelName;

    /**
     * The constructor.
     *
     * @param record The NdefRecord.
     */
    /* package */DeviceInformationRecord(NdefRecord record)
    {
        super(record);
    }

    @Override
        /* package */byte getRecordTnf()
    {
        //WKT
        return NdefRecord.TNF_WELL_KNOWN;
    }

    @Override
        /* package */byte[] getRecordType()
    {
        //"Di".
        return "Di".getBytes(Charset.forName("UTF-8"));
    }

    @Override
        /* package */byte[] getRecordPayload()
    {
        byte[] version = new byte[]
        {
                1
        }; //V1.

        // A null name gives a null array, so vendor falls back to the default below and model is
        // left out.
        byte[] vendorName = StringUtil.stringToByteArray(mVendorName, null, 0);
        byte[] modelName = StringUtil.stringToByteArray(mModelName, null, 0);

        //Build the payload (will be combined with header to create the NdefRecord).
        if (vendorName == null)
        {
            vendorName = HEWLETT_PACKARD.getBytes(Charset.forName("UTF-8"));
        }

        //build up vendor name
        byte[] vType = new byte[]
                {
                        TYPE_DEVICE_INFO_VENDOR_NAME
                };
        // TLV length is a single byte, so a name longer than 255 bytes wraps and gives a wrong
        // length.
        byte[] vNameType = StringUtil.concatBytes(vType, new byte[]
                {
                        (byte) vendorName.length
                });
        byte[] vNameTypeTV = StringUtil.concatBytes(vNameType, vendorName);

        //init modelname tlv
        byte[] mNameTypeLV = null;
        // The count starts at 1 because the vendor TLV is always written; the model TLV adds a
        // second.
        byte numTlvs = 1;

        if (!(modelName == null))
        {
            //build up model name
            byte[] mModelType = new byte[]
                    {
                            TYPE_DEVICE_INFO_MODEL_NAME
                    };
            byte[] mNameType = StringUtil.concatBytes(mModelType, new byte[]
                    {
                            (byte) modelName.length
                    });
            mNameTypeLV = StringUtil.concatBytes(mNameType, modelName);
            numTlvs++;
        }

        //final assembly
        byte[] allNames = StringUtil.concatBytes(vNameTypeTV, mNameTypeLV);
        // Payload = version byte, TLV count byte, then the TLVs; parseRecord skips the first two
        // bytes to match.
        return StringUtil.concatBytes(version, StringUtil.concatBytes(new byte[]
        {
                numTlvs
        }, allNames));
    }

    @Override
        /* package */boolean parseRecord()
    {
        //If already parsed or there is no payload return.
        boolean result = super.parseRecord();

        if ((!result) &&
                (mRecordPayload != null) &&
                (mRecordPayload.length >= 2))
        {
            // get Version
            mVersion = mRecordPayload[0];

            // get numTlvs - not needed

            // extract Values
            byte[] values = Arrays.copyOfRange(mRecordPayload, 2, mRecordPayload.length);

            TLVProcessor tlvProcessor = new TLVProcessor(values, true, true);

            TLV currentTLV = tlvProcessor.getNextTLV();

            while (currentTLV != null)
            {
                int nextTLVtype = currentTLV.getType();

                switch (nextTLVtype)
                {
                    case TYPE_DEVICE_INFO_VENDOR_NAME:
                        // value is bytes here, keep this in mind when needing to get the vendor name.
                        byte[] vendorNameBytes = currentTLV.getValue();
                        if (vendorNameBytes != null)
                        {
                            mVendorName = StringUtil.bytesToUTF8String(vendorNameBytes);
                        }
                        break;
                    case TYPE_DEVICE_INFO_MODEL_NAME:
                        byte[] modelName = currentTLV.getValue();
                        if (modelName != null)
                        {
                            mModelName = StringUtil.bytesToUTF8String(modelName);
                        }
                        break;
                    // Unknown TLV types are skipped so newer records still parse.
                    default:
                        // Ignore all other types
                }

                // advance to the next TLV
                currentTLV = tlvProcessor.getNextTLV();
            }
            mRecordParsed = true;
        }

        result = mRecordParsed;

        return result;
    }

    /**
     * The Di version.
     *
     * @return The Di version.
     */
    public int getVersion()
    {
        return mVersion;
    }

    /**
     * The Vendor name.
     *
     * @return The vendor name.
     */
    public String getVendorName()
    {
        return mVendorName;
    }

    /**
     * The model name.
     *
     * @return The model name.
     */
    public String getModelName()
    {
        return mModelName;
    }

    /**
     * Sets the Vendor name.
     *
     * @param vendorName name of the vendor that manufactured the device.
     */
    public void setVendorName(String vendorName)
    {
        mVendorName = vendorName;
    }

    /**
     * Sets the model name.
     *
     * @param modelName model name of the device.
     */
    public void setModelName(String modelName)
    {
        mModelName = modelName;
    }
}
