/*
 * Encodes and decodes a device-pairing MIME record whose payload is a two-byte version, a two-byte
 * category, a one-byte state, a one-byte name length and the encoded device name. Unset numeric
 * fields hold -1 and are replaced by defaults when bytes are built. On its first call, parse fills
 * the fields from a received payload.
 */
package com.hp.handover;

import android.nfc.NdefRecord;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import com.hp.handover.util.ByteUtils;

/**
 * This record describes the payload for a device name NDEF record
 */
public class DeviceNameRecord extends NfcRecord {

    /**
     * Each -1 marks a field as unset, and getPayloadBytes then writes version 0x0001, category
     * 0x0000 or state 0x01 in its place.
     */
    private short version = -1;
    private short category = -1;
    private byte state = -1;
    private String deviceName;

    @Override
    byte getKind() {
        return 2;
    }

    DeviceNameRecord(NdefRecord record) {
        super(record);
    }

    public void setState(byte state) {
        this.state = state;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    byte[] getTypeBytes() {
        return NfcConstants.MIME_DEVICE_PAIRING_TYPE.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    byte[] getPayloadBytes() {
        byte[] versionBytes = version != -1 ? ByteUtils.shortToBytes(version) : new byte[]{0, 1};
        byte[] categoryBytes = category != -1 ? ByteUtils.shortToBytes(category) : new byte[]{0, 0};
        byte stateBytes = state != -1 ? state : (byte) 0x01;
        // Both stay null when the name is null or empty; otherwise the length is a single byte
        // holding the encoded name's byte count.
        byte[] lengthBytes = null;
        byte[] nameBytes = null;
        if (!TextUtils.isEmpty(deviceName)) {
            nameBytes = ByteUtils.encodeString(deviceName, null, 0);
            lengthBytes = new byte[]{(byte) nameBytes.length};
        }
        return ByteUtils.concat(versionBytes,
                ByteUtils.concat(categoryBytes,
                        ByteUtils.concat(new byte[]{stateBytes},
                                ByteUtils.concat(lengthBytes, nameBytes))));
    }

    @Override
    boolean parse() {
        // The base parse loads the payload and returns the parsed flag, so decoding runs only on
        // the first call; later calls return true without re-reading.
        if (!super.parse() && payload != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(payload, 0, payload.length);
            final byte[] versionBytes = ByteUtils.readBytes(stream, 2);
            version = ByteUtils.bytesToShort(versionBytes);
            final byte[] categoryBytes = ByteUtils.readBytes(stream, 2);
            category = ByteUtils.bytesToShort(categoryBytes);
            state = (byte) stream.read();
            // read() returns -1 past the end of the payload, which the check below treats like
            // length 0, leaving the name null.
            final int deviceNameLength = stream.read();
            if (deviceNameLength > 0) {
                final byte[] deviceNameBytes = ByteUtils.readBytes(stream, deviceNameLength);
                deviceName = ByteUtils.decodeString(deviceNameBytes);
            }
            this.parsed = true;
        }
        return this.parsed;
    }

    public short getVersion() {
        return version;
    }

    public short getCategory() {
        return category;
    }

    public byte getState() {
        return state;
    }

    public String getDeviceName() {
        return deviceName;
    }

}
