/*
 * Builds and reads the NDEF MIME record "application/vnd.hp.io.device". Its payload is a run of
 * TLVs carrying the version, device type, configuration state, UUID, device name, IPP resource
 * path and device tweaks. getRecordPayload turns the fields into TLVs. For any device type part
 * still holding the constructor's -1 "unset" marker, it writes a default instead. parseRecord
 * walks the stored payload with a TLVProcessor and fills the same fields back in. The setters feed
 * serialisation and the getters report what parsing found.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class HPDeviceAttributesRecord extends HandoverSelectRecord {
    /**
     * Version is indicated in each of the records in the Handover Select message.
     */
    private int mVersion;
    /**
     * Device Type Category ID is a 16-bit number that conveys the primary function of the device. It is written
     * together with the OUI and the Sub-Category ID as the 8-byte Device Type TLV. Defaults to 3 when not set.
     */
    private short mDeviceTypeCategoryID;
    /**
     * Device Type OUI (Organizationally Unique Identifier). Defaults to 0x0050F204 when not set.
     */
    private int mDeviceTypeOUI;
    /**
     * Device Type Sub-Category ID is a 16-bit number that conveys a sub-function of the device. Defaults to 5 when
     * not set.
     */
    private short mDeviceTypeSubCategoryID;
    /**
     * Configuration state of the device, either configured or not configured.
     */
    private NdefCommonConstants.ConfigurationState mConfigurationState;
    /**
     * Universally Unique Identifier (UUID), a 128-bit number that identifies the device.
     */
    private UUID mUuid;
    /**
     * Device name, carried as UTF-8 text.
     */
    private String mDeviceName;
    /**
     * IPP Resource Path, carried as ASCII text.
     */
    private String mIPPResourcePath;
    /**
     * 0x250A Device Tweaks TLV
     */
    private short mDeviceTweaks;
    /**
     * Set only when parseRecord meets a 0x250A TLV. It lets callers tell a parsed tweaks value
     * apart from the -1 that the constructor leaves in mDeviceTweaks.
     */
    private boolean mDeviceTweaksExists;

    HPDeviceAttributesRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
        // -1 marks the three device type parts and the tweaks as unset. getRecordPayload replaces
        // an unset device type part with its default, and a parsed 8-byte device type TLV
        // overwrites all three parts.
        mDeviceTypeCategoryID = -1;
        mDeviceTypeOUI = -1;
        mDeviceTypeSubCategoryID = -1;
        mDeviceTweaks = -1;
        mDeviceTweaksExists = false;
    }

    @Override
    byte getRecordTnf() {
        return NdefRecord.TNF_MIME_MEDIA;
    }

    @Override
    byte[] getRecordType() {
        return "application/vnd.hp.io.device".getBytes(Charset.forName("UTF-8"));
    }

    @Override
    byte[] getRecordPayload() {
        byte[] versionPayload = new byte[1];
        // The version byte is fixed at 0x10 rather than taken from mVersion, so a parsed record
        // with another version is written back as 0x10.
        versionPayload[0] = 0x10;

        byte[] configStatePayload = null;
        if (mConfigurationState != null) {
            configStatePayload = new byte[1];
            configStatePayload[0] = mConfigurationState.mValue;
        }

        byte[] uuidPayload = null;
        if (mUuid != null) {
            // The UUID becomes 16 bytes, the 8 most significant first and then the 8 least
            // significant, each big-endian as ByteBuffer writes by default. parseRecord reads the
            // halves back in the same order.
            byte[] uuidLSB = ByteBuffer.allocate(8).putLong(mUuid.getLeastSignificantBits()).array();
            byte[] uuidMSB = ByteBuffer.allocate(8).putLong(mUuid.getMostSignificantBits()).array();
            uuidPayload = StringUtil.concatBytes(uuidMSB, uuidLSB);
        }

        byte[] deviceCategoryPayload;

        // Each device type part comes from its field unless that field still holds -1. With
        // nothing set, the hand-built defaults form the 8-byte value 00 03 | 00 50 F2 04 | 00 05.
        // A real value of -1, such as an OUI of 0xFFFFFFFF, therefore cannot be written and turns
        // into the default.
        if (mDeviceTypeCategoryID != -1) {
            deviceCategoryPayload = StringUtil.shortToBytes(mDeviceTypeCategoryID);
        } else {
            deviceCategoryPayload = new byte[2];
            deviceCategoryPayload[0] = (byte) (0x00 & 0xFF);
            deviceCategoryPayload[1] = (byte) (0x03 & 0xFF);
        }

        byte[] deviceTypeOUIPayload;

        if (mDeviceTypeOUI != -1) {
            deviceTypeOUIPayload = StringUtil.intToBytes(mDeviceTypeOUI);
        } else {
            deviceTypeOUIPayload = new byte[4];
            deviceTypeOUIPayload[0] = (byte) (0x00 & 0xFF);
            deviceTypeOUIPayload[1] = (byte) (0x50 & 0xFF);
            deviceTypeOUIPayload[2] = (byte) (0xF2 & 0xFF);
            deviceTypeOUIPayload[3] = (byte) (0x04 & 0xFF);
        }

        byte[] deviceSubCategoryPayload;

        if (mDeviceTypeSubCategoryID != -1) {
            deviceSubCategoryPayload = StringUtil.shortToBytes(mDeviceTypeSubCategoryID);
        } else {
            deviceSubCategoryPayload = new byte[2];
            deviceSubCategoryPayload[0] = (byte) (0x00 & 0xFF);
            deviceSubCategoryPayload[1] = (byte) (0x05 & 0xFF);
        }

        // Name and path go through StringUtil.stringToByteArray. Whenever it returns null, the
        // matching TLV is left out below.
        byte[] deviceNamePayload = StringUtil.stringToByteArray(mDeviceName, null, 0);
        byte[] ippResourcePathPayload = StringUtil.stringToByteArray(mIPPResourcePath, null, 0);
        // Unlike the device type parts, the tweaks value has no -1 check. The constructor's -1 is
        // encoded like any other value whenever StringUtil returns bytes for it.
        byte[] deviceTweaksPayload = StringUtil.shortToBytes(mDeviceTweaks);

        byte[] versionTLV = null;
        if (versionPayload != null) {
            // Each TLV here is a 2-byte type, a 2-byte length and the value. versionPayload is
            // never null at this point, so the version TLV (4170, 0x104A) is always built.
            byte[] tl = StringUtil.concatBytes(StringUtil.shortToBytes((short) 4170),
                    StringUtil.shortToBytes((short) versionPayload.length));
            versionTLV = StringUtil.concatBytes(tl, versionPayload);
        }

        byte[] configStateTLV = null;
        // The configuration state TLV (4164, 0x1044) is written only once a state has been set or
        // parsed. Its value is the enum's single mValue byte.
        if (configStatePayload != null) {
            byte[] tl = StringUtil.concatBytes(StringUtil.shortToBytes((short) 4164),
                    StringUtil.shortToBytes((short) configStatePayload.length));
            configStateTLV = StringUtil.concatBytes(tl, configStatePayload);
        }

        byte[] uuidTLV = null;
        if (uuidPayload != null) {
            byte[] tl = StringUtil.concatBytes(StringUtil.shortToBytes((short) 4167),
                    StringUtil.shortToBytes((short) uuidPayload.length));
            uuidTLV = StringUtil.concatBytes(tl, uuidPayload);
        }

        byte[] deviceTypeTLV = null;
        // The device type TLV (4180, 0x1054) joins the three parts into one value. tv adds up
        // their lengths, giving 2 + 4 + 2 = 8 when all are present, which fits the byte counter
        // and becomes the 2-byte length.
        byte[] tl = StringUtil.shortToBytes((short) 4180);
        ByteArrayBuffer b = new ByteArrayBuffer(0);
        byte tv = 0;
        if (deviceCategoryPayload != null) {
            tv += deviceCategoryPayload.length;
            b.append(deviceCategoryPayload, 0, deviceCategoryPayload.length);
        }

        if (deviceTypeOUIPayload != null) {
            tv += deviceTypeOUIPayload.length;
            b.append(deviceTypeOUIPayload, 0, deviceTypeOUIPayload.length);
        }

        if (deviceSubCategoryPayload != null) {
            tv += deviceSubCategoryPayload.length;
            b.append(deviceSubCategoryPayload, 0, deviceSubCategoryPayload.length);
        }

        // tv stays 0 only when no part was added, and then the device type TLV is dropped.
        if (tv > 0) {
            tl = StringUtil.concatBytes(tl, StringUtil.shortToBytes((short) tv));
            deviceTypeTLV = StringUtil.concatBytes(tl, b.toByteArray());
        }

        byte[] deviceNameTLV = null;
        if (deviceNamePayload != null) {
            // Device name uses type 4113 (0x1011). The length is the byte count of the encoded
            // text, cast to short.
            tl = StringUtil.concatBytes(StringUtil.shortToBytes((short) 4113),
                    StringUtil.shortToBytes((short) deviceNamePayload.length));
            deviceNameTLV = StringUtil.concatBytes(tl, deviceNamePayload);
        }

        byte[] ippResourcePathTLV = null;
        if (ippResourcePathPayload != null) {
            // IPP resource path uses type 9480 (0x2508), the type that parseRecord decodes as
            // ASCII.
            tl = StringUtil.concatBytes(StringUtil.shortToBytes((short) 9480),
                    StringUtil.shortToBytes((short) ippResourcePathPayload.length));
            ippResourcePathTLV = StringUtil.concatBytes(tl, ippResourcePathPayload);
        }

        byte[] deviceTweaksTLV = null;
        if (deviceTweaksPayload != null) {
            // Device tweaks use type 9482 (0x250A), with the two bytes from
            // StringUtil.shortToBytes as the value.
            tl = StringUtil.concatBytes(StringUtil.shortToBytes((short) 9482),
                    StringUtil.shortToBytes((short) deviceTweaksPayload.length));
            deviceTweaksTLV = StringUtil.concatBytes(tl, deviceTweaksPayload);
        }

        // The nesting fixes the wire order: version, device type, configuration state, UUID,
        // device name, IPP resource path, device tweaks. This differs from the order the TLVs were
        // built in. TLVs that were not built are passed in as null.
        return StringUtil.concatBytes(
                versionTLV,
                StringUtil.concatBytes(
                        deviceTypeTLV,
                        StringUtil.concatBytes(
                                configStateTLV,
                                StringUtil.concatBytes(
                                        uuidTLV,
                                        StringUtil.concatBytes(
                                                deviceNameTLV,
                                                StringUtil.concatBytes(ippResourcePathTLV, deviceTweaksTLV))))));
    }

    @Override
    boolean parseRecord() {
        // Parsing runs only when the base class reports the record as not yet parsed. The method
        // then returns mRecordParsed, which stays as it was when the payload is null.
        if (!super.parseRecord()) {
            //Will skip the parsing if the payload is null.
            if (mRecordPayload != null) {
                TLV curTLV;
                // The loop takes one TLV at a time and ends when getNextTLV returns null. Unknown
                // types fall through to default and are skipped. A repeated type overwrites what
                // an earlier one set.
                TLVProcessor tlvProcessor = new TLVProcessor(mRecordPayload, false);
                curTLV = tlvProcessor.getNextTLV();
                while (curTLV != null) {
                    switch (curTLV.getType()) {
                        case 4170:
                            byte[] versionData = curTLV.getValue();
                            // Bytes after the first are ignored, and an empty value leaves
                            // mVersion unchanged.
                            if (versionData != null && versionData.length > 0) {
                                //the version is carried in the first byte
                                mVersion = versionData[0];
                            }
                            break;
                        case 4167:
                            byte[] uuidData = curTLV.getValue();
                            if (uuidData != null) {
                                byte[] uuidMSBData = new byte[8];
                                byte[] uuidLSBData = new byte[8];
                                ByteArrayInputStream uuidStream = new ByteArrayInputStream(uuidData);
                                // Two reads of 8 bytes split the value into its most and least
                                // significant halves. A value shorter than 16 bytes leaves a read
                                // short and mUuid unchanged, and bytes past the 16th are ignored.
                                int numBytesRead = uuidStream.read(uuidMSBData, 0, 8);
                                int numBytesRead2 = uuidStream.read(uuidLSBData, 0, 8);

                                if (numBytesRead == 8 && numBytesRead2 == 8) {
                                    long msb = StringUtil.bytesToLong(uuidMSBData);
                                    long lsb = StringUtil.bytesToLong(uuidLSBData);
                                    mUuid = new UUID(msb, lsb);
                                }
                            }
                            break;
                        case 4180:
                            byte[] deviceTypeData = curTLV.getValue();
                            // The device type value must be exactly 8 bytes. It is read in the
                            // same 2 + 4 + 2 order that getRecordPayload writes. Any other length
                            // keeps the current values, which are -1 if never set.
                            if (deviceTypeData != null && deviceTypeData.length == 8) {
                                ByteArrayInputStream bais = new ByteArrayInputStream(deviceTypeData, 0,
                                        deviceTypeData.length);
                                mDeviceTypeCategoryID = StringUtil.bytesToShort(StringUtil.bytesFromStream(bais, 2));
                                mDeviceTypeOUI = StringUtil.bytesToInt(StringUtil.bytesFromStream(bais, 4));
                                mDeviceTypeSubCategoryID = StringUtil.bytesToShort(StringUtil.bytesFromStream(bais, 2));
                            }
                            break;
                        case 4164:
                            byte[] configStateData = curTLV.getValue();
                            // Only a single byte equal to one of the two known states is accepted.
                            // Any other byte leaves mConfigurationState as it was, which is null
                            // if never set.
                            if (configStateData != null && configStateData.length == 0x01) {
                                if (configStateData[0] == NdefCommonConstants.ConfigurationState.Configured.mValue) {
                                    mConfigurationState = NdefCommonConstants.ConfigurationState.Configured;
                                } else if (configStateData[0]
                                        == NdefCommonConstants.ConfigurationState.NotConfigured.mValue) {
                                    mConfigurationState = NdefCommonConstants.ConfigurationState.NotConfigured;
                                }
                            }
                            break;
                        case 4113:
                            byte[] deviceName = curTLV.getValue();
                            if (deviceName != null) {
                                mDeviceName = StringUtil.bytesToUTF8String(deviceName);
                            }
                            break;
                        case 9480:
                            byte[] ippResourcePath = curTLV.getValue();
                            if (ippResourcePath != null) {
                                mIPPResourcePath = StringUtil.bytesToASCIIString(ippResourcePath);
                            }
                            break;
                        case 9482:
                            byte[] deviceTweaks = curTLV.getValue();
                            if (deviceTweaks != null) {
                                // The whole value is handed to StringUtil.bytesToShort, and the
                                // flag records that the tweaks came from the tag.
                                mDeviceTweaks = StringUtil.bytesToShort(deviceTweaks);
                                mDeviceTweaksExists = true;
                            }
                            break;
                        default:
                            break;
                    }
                    curTLV = tlvProcessor.getNextTLV();
                }
                // The record counts as parsed once the walk ends, even if no known TLV was found.
                mRecordParsed = true;
            }
        }
        return mRecordParsed;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * Returns -1 until a value is set or an 8-byte device type TLV is parsed. The default written
     * by getRecordPayload is never stored here.
     */
    public short getDeviceTypeCategoryId() {
        return mDeviceTypeCategoryID;
    }

    public int getDeviceTypeOui() {
        return mDeviceTypeOUI;
    }

    public short getDeviceTypeSubCategoryId() {
        return mDeviceTypeSubCategoryID;
    }

    public NdefCommonConstants.ConfigurationState getConfigurationState() {
        return mConfigurationState;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getIppResourcePath() {
        return mIPPResourcePath;
    }

    /**
     * Returns -1 when no tweaks were set or parsed. Check DeviceTweaksExists to tell that case
     * apart from a real -1.
     */
    public short getDeviceTweaks() {
        return mDeviceTweaks;
    }

    public boolean DeviceTweaksExists() {
        return mDeviceTweaksExists;
    }

    /**
     * Passing -1 to any of the three device type setters makes getRecordPayload write that part's
     * default instead.
     */
    public void setDeviceTypeCategoryId(short deviceTypeCategoryID) {
        this.mDeviceTypeCategoryID = deviceTypeCategoryID;
    }

    public void setDeviceTypeOui(int deviceTypeOUI) {
        this.mDeviceTypeOUI = deviceTypeOUI;
    }

    public void setDeviceTypeSubCategoryId(short deviceTypeSubCategoryID) {
        this.mDeviceTypeSubCategoryID = deviceTypeSubCategoryID;
    }

    public void setConfigurationState(NdefCommonConstants.ConfigurationState configurationState) {
        this.mConfigurationState = configurationState;
    }

    public void setUuid(UUID uuid) {
        this.mUuid = uuid;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public void setIppResourcePath(String ippResourcePath) {
        this.mIPPResourcePath = ippResourcePath;
    }

    /**
     * Does not change mDeviceTweaksExists, which only parseRecord sets.
     */
    public void setDeviceTweaks(short deviceTweaks) {
        this.mDeviceTweaks = deviceTweaks;
    }
}
