/*
 * Decodes the payload of an NDEF record whose MIME type is application/vnd.wfa.p2p into device and
 * peer attributes, which callers then read through the getters. The constructor hands the
 * NdefRecord to CarrierRecord, and parse() later walks the payload as two length-prefixed blocks:
 * the first is read by one TlvReader and the second by a TlvReader in another mode. Each
 * recognised attribute type writes one or more fields, and unknown types are skipped. A field
 * whose attribute is absent keeps its default or whatever a setter stored, and values set before
 * parse() can be overwritten by it.
 */
package com.hp.handover;

import android.nfc.NdefRecord;

import com.hp.handover.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class WifiP2pRecord
extends CarrierRecord {
    private String manufacturer;
    private String modelName;
    private String modelNumber;
    private String serialNumber;
    private byte majorVersion;
    private byte minorVersion;
    /**
     * Written by both attribute 13 and attribute 15 of the second block, so when both are present
     * the one that comes later in the payload wins.
     */
    private String macAddress;
    private String friendlyName;
    /**
     * Filled from the 2 bytes that follow the 20-byte key in attribute 4140 of the first block,
     * not from the bit mask in attribute 13, which goes to deviceCategories instead.
     */
    private short configMethods;
    private String deviceName;
    private UUID uuid;
    private NfcConstants.RadioBand band;
    private byte[] deviceKey;
    private String productName;
    private int vendorId;
    /**
     * Holds only the value of the first nested entry inside attribute 4169, and only when that
     * entry's type is 0.
     */
    private byte[] vendorExtension;
    /**
     * Despite its name, it holds ConfigMethod values decoded from the 2-byte bit mask in attribute
     * 13, one element per set flag; it stays null until that attribute is parsed.
     */
    private ArrayList<NfcConstants.ConfigMethod> deviceCategories;
    private NfcConstants.DeviceCategory subCategory;
    private int oui;
    /**
     * Stays null when the category code read after the OUI matches none of the five
     * FunctionalCategory values tested in parse().
     */
    private NfcConstants.FunctionalCategory deviceType;
    private short featureFlags;
    /**
     * Together with version, primaryFlags and secondaryFlags, filled from attribute 19 of the
     * second block in the order listed.
     */
    private String hexCode;
    private byte version;
    private byte primaryFlags;
    private byte secondaryFlags;

    /**
     * Only passes the record to CarrierRecord; no field is filled until parse() is called.
     */
    WifiP2pRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
    }

    @Override
    byte[] getPayloadBytes() {
        return null;
    }

    @Override
    byte[] getTypeBytes() {
        // Encodes the MIME type string as UTF-8 on every call, so each caller gets a new array.
        return "application/vnd.wfa.p2p".getBytes(Charset.forName("UTF-8"));
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setMinorVersion(byte minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setMajorVersion(byte majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setConfigMethods(short configMethods) {
        this.configMethods = configMethods;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setBand(NfcConstants.RadioBand band) {
        this.band = band;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public void setVendorExtension(byte[] vendorExtension) {
        this.vendorExtension = vendorExtension;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setDeviceType(NfcConstants.FunctionalCategory deviceType) {
        this.deviceType = deviceType;
    }

    public void setSubCategory(NfcConstants.DeviceCategory subCategory) {
        this.subCategory = subCategory;
    }

    public void setFeatureFlags(short featureFlags) {
        this.featureFlags = featureFlags;
    }

    public void setDeviceKey(byte[] deviceKey) {
        this.deviceKey = deviceKey;
    }

    public void setHexCode(String hexCode) {
        this.hexCode = hexCode;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public void setPrimaryFlags(byte primaryFlags) {
        this.primaryFlags = primaryFlags;
    }

    public void setSecondaryFlags(byte secondaryFlags) {
        this.secondaryFlags = secondaryFlags;
    }

    public void setOui(int oui) {
        this.oui = oui;
    }

    public void setDeviceCategories(ArrayList<NfcConstants.ConfigMethod> deviceCategories) {
        this.deviceCategories = deviceCategories;
    }

    @Override
    byte getKind() {
        return 2;
    }

    /**
     * Returns early with the current parsed flag when super.parse() already returned true, or when
     * the payload is null or shorter than the 2 bytes of the first length prefix. Otherwise it
     * reads both blocks and sets parsed to true whether or not any known attribute was found.
     */
    @Override
    boolean parse() {
        if (!super.parse() && this.payload != null && this.payload.length >= 2) {
            // The payload holds two attribute blocks, each prefixed by its 2-byte length.
            short firstLength = ByteUtils.toShort(new byte[]{this.payload[0], this.payload[1]});
            // Rejects a length whose high bit is set, which toShort turns negative (0x8000 gives
            // -32768). It also requires room for the block plus both 2-byte prefixes: with a
            // 10-byte payload, a first length of 6 passes (6 + 4 = 10) and leaves the second
            // prefix at indexes 8 and 9, while 7 fails.
            if (firstLength < 0 || firstLength + 4 > this.payload.length) {
                return this.parsed;
            }
            // The first block starts after its 2-byte prefix, so it spans indexes 2 up to but
            // excluding firstLength + 2.
            byte[] firstBlock = Arrays.copyOfRange(this.payload, 2, firstLength + 2);
            TlvReader tlvReader = new TlvReader(firstBlock, false);
            TlvEntry tlvEntry = tlvReader.next();
            while (tlvEntry != null) {
                byte[] value;
                switch (tlvEntry.getType()) {
                    case 4167: {
                        byte[] uuidBytes = tlvEntry.getValue();
                        if (uuidBytes == null) break;
                        byte[] mostSignificant = new byte[8];
                        byte[] leastSignificant = new byte[8];
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(uuidBytes);
                        // ByteArrayInputStream.read returns fewer than 8, or -1, when the value
                        // runs out. A 12-byte value gives 8 and 4, so the check below skips it and
                        // uuid keeps its earlier value.
                        int readHigh = byteArrayInputStream.read(mostSignificant, 0, 8);
                        int readLow = byteArrayInputStream.read(leastSignificant, 0, 8);
                        if (readHigh != 8 || readLow != 8) break;
                        // The first 8 bytes become the most significant half of the UUID and the
                        // next 8 the least significant half.
                        long high = ByteUtils.toLong(mostSignificant);
                        long low = ByteUtils.toLong(leastSignificant);
                        this.uuid = new UUID(high, low);
                        break;
                    }
                    case 4156: {
                        byte[] bandBytes = tlvEntry.getValue();
                        // The bits are tested in a fixed order and the first match wins. A byte
                        // that carries both the 2.4 GHz and 5 GHz bits therefore yields GHz2_4,
                        // and a byte with none of the three bits leaves band unchanged.
                        if (bandBytes != null && bandBytes.length > 0) {
                            if ((bandBytes[0] & NfcConstants.RadioBand.GHz2_4.value) == NfcConstants.RadioBand.GHz2_4.value) {
                                this.band = NfcConstants.RadioBand.GHz2_4;
                                break;
                            }
                            if ((bandBytes[0] & NfcConstants.RadioBand.GHz5_0.value) == NfcConstants.RadioBand.GHz5_0.value) {
                                this.band = NfcConstants.RadioBand.GHz5_0;
                                break;
                            }
                            if ((bandBytes[0] & NfcConstants.RadioBand.GHz60.value) == NfcConstants.RadioBand.GHz60.value) {
                                this.band = NfcConstants.RadioBand.GHz60;
                            }
                        }
                        break;
                    }
                    case 4140: {
                        byte[] keyData = tlvEntry.getValue();
                        if (keyData == null) break;
                        // The value is consumed in sequence: a 20-byte device key, a 2-byte
                        // configMethods value, and then every remaining byte decoded as the
                        // product name.
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(keyData, 0, keyData.length);
                        this.deviceKey = ByteUtils.readBytes(byteArrayInputStream, 20);
                        this.configMethods = ByteUtils.toShort(ByteUtils.readBytes(byteArrayInputStream, 2));
                        this.productName = ByteUtils.decodeString(ByteUtils.readBytes(byteArrayInputStream, byteArrayInputStream.available()));
                        break;
                    }
                    case 4131: {
                        value = tlvEntry.getValue();
                        if (value == null) break;
                        this.modelName = ByteUtils.decodeString(value);
                        break;
                    }
                    case 4132: {
                        value = tlvEntry.getValue();
                        if (value == null) break;
                        this.modelNumber = ByteUtils.decodeString(value);
                        break;
                    }
                    case 4162: {
                        value = tlvEntry.getValue();
                        if (value == null) break;
                        this.serialNumber = ByteUtils.decodeAsciiString(value);
                        break;
                    }
                    case 4169: {
                        value = tlvEntry.getValue();
                        if (value == null) break;
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(value, 0, value.length);
                        // The first 3 bytes are the vendor id. The bytes that follow are parsed as
                        // a nested TLV list.
                        byte[] idBytes = ByteUtils.readBytes(byteArrayInputStream, 3);
                        // widen the 3-byte id to a 4-byte big-endian int
                        byte[] paddedId = new byte[4];
                        paddedId[0] = 0;
                        // The id fills bytes 1 to 3, after the zero written into byte 0. For
                        // example, 01 02 03 becomes 00 01 02 03, which toInt reads as 0x010203
                        // with no sign extension.
                        System.arraycopy(idBytes, 0, paddedId, 1, 3);
                        this.vendorId = ByteUtils.toInt(paddedId);
                        byte[] extensionData = ByteUtils.readBytes(byteArrayInputStream, byteArrayInputStream.available());
                        // This reader gets an extra flag compared with the outer readers. Only its
                        // first entry is examined, and the remaining nested entries are ignored.
                        TlvReader extensionReader = new TlvReader(extensionData, true, true);
                        TlvEntry extensionEntry = extensionReader.next();
                        if (extensionEntry == null || extensionEntry.getType() != 0) break;
                        this.vendorExtension = extensionEntry.getValue();
                        break;
                    }
                    case 4129: {
                        value = tlvEntry.getValue();
                        if (value == null) break;
                        this.manufacturer = ByteUtils.decodeString(value);
                    }
                }
                tlvEntry = tlvReader.next();
            }
            // The second block's 2-byte length sits right after the first block. The check at the
            // top of parse() already guarantees that both of these indexes exist.
            short secondLength = ByteUtils.toShort(new byte[]{this.payload[2 + firstLength], this.payload[3 + firstLength]});
            int secondOffset = firstLength + 4;
            // Like the first length, a prefix with its high bit set makes the method return before
            // parsed is set to true. Any attributes already taken from the first block stay in the
            // fields.
            if (secondLength < 0) {
                return this.parsed;
            }
            // This reader is given true as its second argument, unlike the reader for the first
            // block, so entries in this block are read in the other TlvReader mode.
            TlvReader secondReader = new TlvReader(Arrays.copyOfRange(this.payload, secondOffset, secondOffset + secondLength), true);
            TlvEntry secondEntry = secondReader.next();
            while (secondEntry != null) {
                byte[] value;
                switch (secondEntry.getType()) {
                    case 2: {
                        value = secondEntry.getValue();
                        // The version attribute must be exactly two bytes long: major first, then
                        // minor. Any other length leaves both fields unchanged.
                        if (value == null || value.length != 2) break;
                        this.majorVersion = value[0];
                        this.minorVersion = value[1];
                        break;
                    }
                    case 13: {
                        value = secondEntry.getValue();
                        if (value == null) break;
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(value, 0, value.length);
                        byte[] macBytes = ByteUtils.readBytes(byteArrayInputStream, 6);
                        // The 6 MAC bytes are formatted as hex pairs joined by colons.
                        this.macAddress = ByteUtils.toHexString(macBytes, ":", false);
                        // Each ConfigMethod flag is tested on its own, so several can be set at
                        // once. The list is rebuilt from scratch each time this attribute is seen,
                        // always in the fixed order of the tests below.
                        short methods = ByteUtils.toShort(ByteUtils.readBytes(byteArrayInputStream, 2));
                        this.deviceCategories = new ArrayList<>();
                        if ((methods & NfcConstants.ConfigMethod.USBA.value) == NfcConstants.ConfigMethod.USBA.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.USBA);
                        }
                        if ((methods & NfcConstants.ConfigMethod.Ethernet.value) == NfcConstants.ConfigMethod.Ethernet.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.Ethernet);
                        }
                        if ((methods & NfcConstants.ConfigMethod.Label.value) == NfcConstants.ConfigMethod.Label.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.Label);
                        }
                        if ((methods & NfcConstants.ConfigMethod.Display.value) == NfcConstants.ConfigMethod.Display.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.Display);
                        }
                        if ((methods & NfcConstants.ConfigMethod.ExternalNFCToken.value) == NfcConstants.ConfigMethod.ExternalNFCToken.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.ExternalNFCToken);
                        }
                        if ((methods & NfcConstants.ConfigMethod.IntegratedNFCToken.value) == NfcConstants.ConfigMethod.IntegratedNFCToken.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.IntegratedNFCToken);
                        }
                        if ((methods & NfcConstants.ConfigMethod.NFCInterface.value) == NfcConstants.ConfigMethod.NFCInterface.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.NFCInterface);
                        }
                        if ((methods & NfcConstants.ConfigMethod.PushButton.value) == NfcConstants.ConfigMethod.PushButton.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.PushButton);
                        }
                        if ((methods & NfcConstants.ConfigMethod.Keypad.value) == NfcConstants.ConfigMethod.Keypad.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.Keypad);
                        }
                        if ((methods & NfcConstants.ConfigMethod.VirtualPushButton.value) == NfcConstants.ConfigMethod.VirtualPushButton.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.VirtualPushButton);
                        }
                        if ((methods & NfcConstants.ConfigMethod.PhysicalPushButton.value) == NfcConstants.ConfigMethod.PhysicalPushButton.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.PhysicalPushButton);
                        }
                        if ((methods & NfcConstants.ConfigMethod.VirtualDisplayPIN.value) == NfcConstants.ConfigMethod.VirtualDisplayPIN.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.VirtualDisplayPIN);
                        }
                        if ((methods & NfcConstants.ConfigMethod.PhysicalDisplayPIN.value) == NfcConstants.ConfigMethod.PhysicalDisplayPIN.value) {
                            this.deviceCategories.add(NfcConstants.ConfigMethod.PhysicalDisplayPIN);
                        }
                        // These 2 bytes are compared only with PrintScanFaxCopy. Only that
                        // category causes the 4-byte OUI and the 2-byte functional category to be
                        // decoded into fields.
                        if (ByteUtils.toShort(ByteUtils.readBytes(byteArrayInputStream, 2)) == NfcConstants.DeviceCategory.PrintScanFaxCopy.value) {
                            this.subCategory = NfcConstants.DeviceCategory.PrintScanFaxCopy;
                            this.oui = ByteUtils.toInt(ByteUtils.readBytes(byteArrayInputStream, 4));
                            short category = ByteUtils.toShort(ByteUtils.readBytes(byteArrayInputStream, 2));
                            if (category == NfcConstants.FunctionalCategory.Printer_PrintServer.value) {
                                this.deviceType = NfcConstants.FunctionalCategory.Printer_PrintServer;
                            } else if (category == NfcConstants.FunctionalCategory.Scanner.value) {
                                this.deviceType = NfcConstants.FunctionalCategory.Scanner;
                            } else if (category == NfcConstants.FunctionalCategory.Fax.value) {
                                this.deviceType = NfcConstants.FunctionalCategory.Fax;
                            } else if (category == NfcConstants.FunctionalCategory.Copier.value) {
                                this.deviceType = NfcConstants.FunctionalCategory.Copier;
                            } else if (category == NfcConstants.FunctionalCategory.AllInOne.value) {
                                this.deviceType = NfcConstants.FunctionalCategory.AllInOne;
                            }
                        } else {
                            // For any other category, the same 6 bytes (4 of OUI plus 2 of
                            // category) are skipped. This keeps the stream aligned so that
                            // featureFlags and the name that follow are read from the same offsets
                            // in both branches.
                            ByteUtils.readBytes(byteArrayInputStream, 6);
                        }
                        this.featureFlags = ByteUtils.toShort(ByteUtils.readBytes(byteArrayInputStream, 2));
                        // All bytes left after the feature flags are parsed as TLV. Only the first
                        // entry's value is decoded as the friendly name.
                        byte[] nameData = ByteUtils.readBytes(byteArrayInputStream, byteArrayInputStream.available());
                        TlvReader nameReader = new TlvReader(nameData, false);
                        TlvEntry nameEntry = nameReader.next();
                        if (nameEntry == null) break;
                        this.friendlyName = ByteUtils.decodeString(nameEntry.getValue());
                        break;
                    }
                    case 15: {
                        byte[] groupData = secondEntry.getValue();
                        if (groupData == null) break;
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(groupData, 0, groupData.length);
                        // This attribute carries a 6-byte MAC address followed by a name that
                        // takes the rest of the value. It overwrites macAddress even if attribute
                        // 13 already set it.
                        byte[] macBytes = ByteUtils.readBytes(byteArrayInputStream, 6);
                        this.macAddress = ByteUtils.toHexString(macBytes, ":", false);
                        this.deviceName = ByteUtils.decodeString(ByteUtils.readBytes(byteArrayInputStream, byteArrayInputStream.available()));
                        break;
                    }
                    case 19: {
                        byte[] channelData = secondEntry.getValue();
                        if (channelData == null) break;
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(channelData, 0, channelData.length);
                        // The first 3 bytes become the ASCII hex code, and the next three single
                        // bytes become version, primary flags and secondary flags.
                        byte[] codeBytes = ByteUtils.readBytes(byteArrayInputStream, 3);
                        this.hexCode = ByteUtils.decodeAsciiString(codeBytes);
                        // If the value is shorter than 6 bytes, read() returns -1 at the end of
                        // the stream, and the cast stores it as the byte -1.
                        this.version = (byte) byteArrayInputStream.read();
                        this.primaryFlags = (byte) byteArrayInputStream.read();
                        this.secondaryFlags = (byte) byteArrayInputStream.read();
                    }
                }
                secondEntry = secondReader.next();
            }
            // This is reached only after both blocks have been walked. A second call then takes
            // the early path above, but only when super.parse() returns false.
            this.parsed = true;
        }
        return this.parsed;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getModelName() {
        return this.modelName;
    }

    public String getModelNumber() {
        return this.modelNumber;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public byte getMajorVersion() {
        return this.majorVersion;
    }

    public byte getMinorVersion() {
        return this.minorVersion;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public short getConfigMethods() {
        return this.configMethods;
    }

    public String getProductName() {
        return this.productName;
    }

    public NfcConstants.FunctionalCategory getDeviceType() {
        return this.deviceType;
    }

    public NfcConstants.DeviceCategory getSubCategory() {
        return this.subCategory;
    }

    public short getFeatureFlags() {
        return this.featureFlags;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public NfcConstants.RadioBand getBand() {
        return this.band;
    }

    /**
     * Returns the stored array itself rather than a copy, so changes made by the caller show up in
     * this record.
     */
    public byte[] getDeviceKey() {
        return this.deviceKey;
    }

    public int getVendorId() {
        return this.vendorId;
    }

    /**
     * As with the device key, this returns the stored array, which is the value of the nested TLV
     * entry or the array passed to the setter.
     */
    public byte[] getVendorExtension() {
        return this.vendorExtension;
    }

    public String getHexCode() {
        return this.hexCode;
    }

    public byte getVersion() {
        return this.version;
    }

    public byte getPrimaryFlags() {
        return this.primaryFlags;
    }

    public byte getSecondaryFlags() {
        return this.secondaryFlags;
    }

    public int getOui() {
        return this.oui;
    }

    /**
     * Returns null until parse() has decoded attribute 13 or the setter has been called. The list
     * returned is the live field.
     */
    public ArrayList<NfcConstants.ConfigMethod> getDeviceCategories() {
        return this.deviceCategories;
    }
}
