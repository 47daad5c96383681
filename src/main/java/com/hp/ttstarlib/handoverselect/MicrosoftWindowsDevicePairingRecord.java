package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;
import android.text.TextUtils;

import com.hp.ttstarlib.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * This class provides methods to create, write and read Microsoft Windows Device Pairing specific NDEF record.
 */
public class MicrosoftWindowsDevicePairingRecord extends HandoverSelectRecord
{
    /** The Major Protocol Version. Defaults to 0x0001 when building. */
    private short mMajorVersion = -1;

    /** The Minor Protocol Version. Defaults to 0x0000 when building. */
    private short mMinorVersion = -1;

    /** Reserved flags. Defaults to 0x01 when building. */
    private byte mFlags = -1;

    /** A string allowing the device to identify itself as an entity in the physical world. */
    private String mDeviceFriendlyName;

    /**
     * Constructor for this builder class. It creates an empty Microsoft Windows Device Pairing Java object.
     */
    MicrosoftWindowsDevicePairingRecord(NdefRecord ndefRecord)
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
        return NdefCommonConstants.MIME_RECORD_TYPE_APP_VND_MS_DEVICEPAIRING.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Gets the specific payload value for the NDEF record.
     * 
     * @return the payload as per the specific record rules.
     */
    @Override
    byte[] getRecordPayload()
    {
        byte[] versionMajorBs = null;
        byte[] versionMinorBs = null;
        byte[] flagsBs = null;
        byte[] nameLenBs = null;
        byte[] nameBs = null;

        // Major Protocol Version: 0x0001 when not set.
        if (mMajorVersion != -1)
        {
            versionMajorBs = StringUtil.shortToBytes(mMajorVersion);
        }
        else
        {
            // Provide default value.
            versionMajorBs = new byte[] { 0, 1 };
        }

        // Minor Protocol Version: 0x0000 when not set.
        if (mMinorVersion != -1)
        {
            versionMinorBs = StringUtil.shortToBytes(mMinorVersion);
        }
        else
        {
            // Provide default value.
            versionMinorBs = new byte[] { 0, 0 };
        }

        // Flags: 0x01 when not set.
        if (mFlags != -1)
        {
            // Because -1 is the "not set" marker, setFlags((byte) 0xFF) produces the default flag
            // byte 1 rather than 0xFF.
            flagsBs = new byte[] { mFlags };
        }
        else
        {
            // Provide default value.
            flagsBs = new byte[] { 1 };
        }

        // Device Friendly Name.
        if (!TextUtils.isEmpty(mDeviceFriendlyName))
        {
            nameBs = StringUtil.stringToByteArray(mDeviceFriendlyName, null, 0);
            // The length byte counts encoded bytes, not characters, since it is taken from nameBs.
            nameLenBs = new byte[] { (byte) nameBs.length };
        }

        // The payload layout is major(2) + minor(2) + flags(1) + nameLen(1) + name. For example, a
        // 2-byte name gives 2 + 2 + 1 + 1 + 2 = 8 bytes. Null parts add nothing.
        return StringUtil.concatBytes(versionMajorBs,
                                      StringUtil.concatBytes(versionMinorBs,
                                                             StringUtil.concatBytes(flagsBs,
                                                                                    StringUtil.concatBytes(nameLenBs,
                                                                                                           nameBs))));
    }

    /**
     * Parses the current NDEF record to Microsoft Windows Device Pairing object.
     * 
     * @return true if no errors met during parsing, false otherwise.
     */
    @Override
    boolean parseRecord()
    {
        // Decoding only happens when the base parse returns false and there is a payload;
        // otherwise the current mRecordParsed is returned unchanged.
        if (!super.parseRecord() && mRecordPayload != null)
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(mRecordPayload, 0, mRecordPayload.length);

            // Major Protocol Version.
            mMajorVersion = StringUtil.bytesToShort(StringUtil.bytesFromStream(bis, 2));

            // Minor Protocol Version.
            mMinorVersion = StringUtil.bytesToShort(StringUtil.bytesFromStream(bis, 2));

            // Flags.
            mFlags = (byte) bis.read();

            // Device Friendly Name.
            int nameLenBs = bis.read();
            // read() returns -1 when no length byte is present, so a payload ending after the
            // flags leaves the name null.
            if (nameLenBs > 0)
            {
                // The name is decoded as UTF-8, matching a length that counts bytes.
                mDeviceFriendlyName = StringUtil.bytesToUTF8String(StringUtil.bytesFromStream(bis, nameLenBs));
            }

            // Mark the record as parsed.
            mRecordParsed = true;
        }
        return mRecordParsed;
    }

    /**
     * Gets the Major Protocol Version.
     * 
     * @return the Major Protocol Version if parsed from NDEF record, -1 otherwise.
     */
    public short getMajorVersion()
    {
        return mMajorVersion;
    }

    /**
     * Gets the Minor Protocol Version.
     * 
     * @return the Minor Protocol Version if parsed from NDEF record, -1 otherwise.
     */
    public short getMinorVersion()
    {
        return mMinorVersion;
    }

    /**
     * Gets the Flags.
     * 
     * @return the Flags if parsed from NDEF record, -1 otherwise.
     */
    public byte getFlags()
    {
        return mFlags;
    }

    /**
     * Gets the Device Friendly Name.
     * 
     * @return the Device Friendly Name if parsed from NDEF record, null otherwise.
     */
    public String getDeviceFriendlyName()
    {
        return mDeviceFriendlyName;
    }

    /**
     * Sets the Device Friendly Name. This method is used for building a NDEF record.
     * 
     * @param name the Device Friendly Name
     */
    public void setDeviceFriendlyName(String name)
    {
        mDeviceFriendlyName = name;
    }

    /**
     * Sets the Flags. This method is used for building a NDEF record.
     * 
     * @param flags The flags
     */
    public void setFlags(byte flags)
    {
        mFlags = flags;
    }
}
