/*
 * Builds and reads the payload of an NFC NDEF record that describes a printer's network addresses
 * and identity. Setters fill the fields and convert each InetAddress to its raw bytes.
 * getPayloadBytes then writes a two-byte version followed by TLVs that each have a one-byte tag
 * and a one-byte length, and parse reads the same layout back into the same fields through
 * TlvReader. The address getters rebuild InetAddress objects from the stored bytes and return null
 * for a field that was never set or parsed. The session id and the group, server and client IPv4
 * addresses travel together in one function-specific TLV with a fixed internal layout.
 */
package com.hp.handover;

import android.nfc.NdefRecord;

import com.hp.handover.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class PrinterInfoRecord extends NfcRecord {
    // field TLV Tags
    private static final byte TAG_ENABLED = 0x01;
    /**
     * Each tag is written as a single byte ahead of a single length byte, and parse matches these
     * values in one switch, so they must stay distinct.
     */
    private static final byte TAG_IPV6_ADDRESS = 0x02;
    private static final byte TAG_IPV4_ADDRESS = 0x03;
    private static final byte TAG_IPV4_PEER_ADDRESS = 0x04;
    private static final byte TAG_MAC_ADDRESS = 0x05;
    private static final byte TAG_DEVICE_NAME = 0x06;
    private static final byte TAG_UUID = 0x07;
    private static final byte TAG_MODEL_NAME = 0x08;
    private static final byte TAG_FUNCTION_SPECIFIC_INFO = 0x09;
    private static final byte TAG_IPV6_SERVER_ADDRESS = 0x0a;
    private static final byte TAG_SIGNATURE = 0x0b;

    // versions
    private int version;

    /**
     * Always serialized as one byte, 1 for true and 0 for false.
     */
    private boolean enabled;

    /**
     * Address fields hold raw address bytes, either from InetAddress.getAddress or taken as-is
     * from a parsed TLV; null means absent, and the matching TLV is then left out of the payload.
     */
    private byte[] ipv6Address;
    private byte[] ipv4Address;
    private byte[] ipv4PeerAddress;
    /**
     * Kept as colon-separated text; parse rebuilds it from the TLV bytes using ':' as the
     * separator.
     */
    private String macAddress;
    private String deviceName;
    private UUID uuid;
    private String modelName;

    // Function specific info
    private short sessionId = -1;
    /**
     * Together with sessionId, where -1 means unset, these three addresses make up the
     * function-specific TLV; parse reads a 2-byte session id and then three 4-byte addresses from
     * it.
     */
    private byte[] ipv4GroupAddress;
    private byte[] ipv4ServerAddress;
    private byte[] ipv4ClientAddress;

    private byte[] ipv6ServerAddress;
    /**
     * Opaque bytes that are copied into and out of the signature TLV unchanged; nothing here
     * checks them.
     */
    private byte[] signature;

    /**
     * Fields keep their defaults until a setter or parse fills them.
     */
    PrinterInfoRecord(NdefRecord ndefRecord) {
        super(ndefRecord);
    }

    @Override
    byte getKind() {
        return 1;
    }

    /**
     * A null argument leaves the previous value in place, unlike the address setters, which clear
     * their field on null; turning '-' into ':' gives the same separator that getPayloadBytes
     * passes to stringToBytes.
     */
    public void setMacAddress(String macAddress) {
        if (macAddress != null) {
            this.macAddress = macAddress.replace('-', ':');
        }
    }

    /**
     * Passing null clears the field, so no IPv6 address TLV is written in the next payload.
     */
    public void setIpv6Address(InetAddress ipv6Address) {
        if (ipv6Address != null) {
            this.ipv6Address = ipv6Address.getAddress();
        } else {
            this.ipv6Address = null;
        }
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * -1 is the unset marker, so passing -1 is the same as never calling this; the
     * function-specific TLV is then written only if one of the group, server or client addresses
     * is set.
     */
    public void setSessionId(short sessionId) {
        this.sessionId = sessionId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setIpv4Address(InetAddress ipv4Address) {
        if (ipv4Address != null) {
            this.ipv4Address = ipv4Address.getAddress();
        } else {
            this.ipv4Address = null;
        }
    }

    /**
     * Stores the caller's array reference, not a copy.
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    @Override
    byte[] getTypeBytes() {
        return "Ni".getBytes(Charset.forName("UTF-8"));
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setIpv4PeerAddress(InetAddress ipv4PeerAddress) {
        if (ipv4PeerAddress != null) {
            this.ipv4PeerAddress = ipv4PeerAddress.getAddress();
        } else {
            this.ipv4PeerAddress = null;
        }
    }

    public void setIpv4GroupAddress(InetAddress ipv4GroupAddress) {
        if (ipv4GroupAddress != null) {
            this.ipv4GroupAddress = ipv4GroupAddress.getAddress();
        } else {
            this.ipv4GroupAddress = null;
        }
    }

    public void setIpv4ServerAddress(InetAddress ipv4ServerAddress) {
        if (ipv4ServerAddress != null) {
            this.ipv4ServerAddress = ipv4ServerAddress.getAddress();
        } else {
            this.ipv4ServerAddress = null;
        }
    }

    public void setIpv4ClientAddress(InetAddress ipv4ClientAddress) {
        if (ipv4ClientAddress != null) {
            this.ipv4ClientAddress = ipv4ClientAddress.getAddress();
        } else {
            this.ipv4ClientAddress = null;
        }
    }

    @Override
    byte[] getPayloadBytes() {
        // Two-byte version prefix, which parse reads back with bytesToShort before passing the
        // rest to TlvReader.
        byte[] version = { 0x01, 0x00 };
        byte[] enabled = null;
        byte[] macAddress = null;
        byte[] ipv6Address = null;
        byte[] ipv4Address = null;
        byte[] ipv4PeerAddress = null;

        byte[] ipv4ServerAddress = null;
        byte[] ipv4GroupAddress = null;
        byte[] ipv4ClientAddress = null;

        byte[] deviceName = null;
        byte[] uuidBytes = null;
        byte[] modelName = null;
        byte[] byteSessionId = null;
        byte[] ipv6ServerAddress = null;
        byte[] signature = null;

        // This value is always built, so the enabled TLV appears in every payload.
        enabled = new byte[] { this.enabled ? (byte) 1 : (byte) 0 };
        macAddress = ByteUtils.stringToBytes(this.macAddress, ":", 16);
        ipv6Address = this.ipv6Address;
        ipv4Address = this.ipv4Address;
        ipv4PeerAddress = this.ipv4PeerAddress;
        ipv4ServerAddress = this.ipv4ServerAddress;
        ipv4GroupAddress = this.ipv4GroupAddress;
        ipv4ClientAddress = this.ipv4ClientAddress;
        deviceName = ByteUtils.stringToBytes(this.deviceName, null, 0);
        // The most significant 8 bytes come first and the least significant 8 second, each
        // big-endian by ByteBuffer's default order; parse reads the two halves back in the same
        // order into new UUID(upper, lower).
        if (this.uuid != null) {
            byte[] uuidLow = ByteBuffer.allocate(8).putLong(this.uuid.getLeastSignificantBits()).array();
            byte[] uuidHigh = ByteBuffer.allocate(8).putLong(this.uuid.getMostSignificantBits()).array();
            uuidBytes = ByteUtils.concat(uuidHigh, uuidLow);
        }
        modelName = ByteUtils.stringToBytes(this.modelName, null, 0);

        // -1 marks an unset session id, and in that case no session bytes are produced here.
        if (sessionId != -1) {
            byteSessionId = ByteUtils.shortToBytes(sessionId);
        }

        ipv6ServerAddress = this.ipv6ServerAddress;
        signature = this.signature;

        // When any piece is set, all four are written so that parse can read them at fixed
        // offsets. Unset addresses are written as zeros and an unset session id as -1.
        if (byteSessionId != null || ipv4GroupAddress != null || ipv4ServerAddress != null
                || ipv4ClientAddress != null) {
            if (byteSessionId == null) {
                byteSessionId = ByteUtils.shortToBytes((short) -1);
            }
            if (ipv4GroupAddress == null) {
                ipv4GroupAddress = new byte[4];
            }
            if (ipv4ServerAddress == null) {
                ipv4ServerAddress = new byte[4];
            }
            if (ipv4ClientAddress == null) {
                ipv4ClientAddress = new byte[4];
            }
        }

        // build function specific
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);

        // The byte total feeds the single-byte TLV length. After the padding above, the block is
        // either empty or holds all four pieces at the sizes parse reads: 2 + 4 + 4 + 4 = 14
        // bytes. The append order of session id, group, server and client must match the read
        // order in parse.
        byte lenFunctionSpecific = 0;
        if (byteSessionId != null) {
            lenFunctionSpecific += byteSessionId.length;
            buffer.append(byteSessionId, 0, byteSessionId.length);
        }

        if (ipv4GroupAddress != null) {
            lenFunctionSpecific += ipv4GroupAddress.length;
            buffer.append(ipv4GroupAddress, 0, ipv4GroupAddress.length);
        }

        if (ipv4ServerAddress != null) {
            lenFunctionSpecific += ipv4ServerAddress.length;
            buffer.append(ipv4ServerAddress, 0, ipv4ServerAddress.length);
        }

        if (ipv4ClientAddress != null) {
            lenFunctionSpecific += ipv4ClientAddress.length;
            buffer.append(ipv4ClientAddress, 0, ipv4ClientAddress.length);
        }

        // now build each tlv
        byte[] enabledTlv = null;
        byte[] ipv6AddressTlv = null;
        byte[] ipv4AddressTlv = null;
        byte[] ipv4PeerAddressTlv = null;
        byte[] macAddressTlv = null;
        byte[] deviceNameTlv = null;
        byte[] uuidTlv = null;
        byte[] modelNameTlv = null;
        byte[] functionSpecificTlv = null;
        byte[] ipv6ServerAddressTlv = null;
        byte[] signatureTlv = null;

        // Each TLV is a tag byte, then the value's array length cast to a byte, then the value
        // itself; a field left null produces no TLV.
        if (enabled != null) {
            enabledTlv = ByteUtils.concat(ByteUtils.concat(new byte[] { TAG_ENABLED },
                    new byte[] { (byte) enabled.length }), enabled);
        }
        if (ipv6Address != null) {
            ipv6AddressTlv = ByteUtils.concat(ByteUtils.concat(new byte[] { TAG_IPV6_ADDRESS },
                    new byte[] { (byte) ipv6Address.length }), ipv6Address);
        }
        if (ipv4Address != null) {
            ipv4AddressTlv = ByteUtils.concat(ByteUtils.concat(new byte[] { TAG_IPV4_ADDRESS },
                    new byte[] { (byte) ipv4Address.length }), ipv4Address);
        }
        if (ipv4PeerAddress != null) {
            ipv4PeerAddressTlv = ByteUtils.concat(ByteUtils.concat(new byte[] { TAG_IPV4_PEER_ADDRESS },
                    new byte[] { (byte) ipv4PeerAddress.length }), ipv4PeerAddress);
        }
        if (macAddress != null) {
            macAddressTlv = ByteUtils.concat(ByteUtils.concat(new byte[] { TAG_MAC_ADDRESS },
                    new byte[] { (byte) macAddress.length }), macAddress);
        }
        if (deviceName != null) {
            deviceNameTlv = ByteUtils.concat(ByteUtils.concat(new byte[] { TAG_DEVICE_NAME },
                    new byte[] { (byte) deviceName.length }), deviceName);
        }
        if (uuidBytes != null) {
            uuidTlv = ByteUtils.concat(ByteUtils.concat(new byte[] { TAG_UUID },
                    new byte[] { (byte) uuidBytes.length }), uuidBytes);
        }
        if (modelName != null) {
            modelNameTlv = ByteUtils.concat(ByteUtils.concat(new byte[] { TAG_MODEL_NAME },
                    new byte[] { (byte) modelName.length }), modelName);
        }
        // The signature TLV is built before the IPv6 server TLV but placed after it in the final
        // concatenation.
        if (signature != null) {
            signatureTlv = ByteUtils.concat(ByteUtils.concat(new byte[] { TAG_SIGNATURE },
                    new byte[] { (byte) signature.length }), signature);
        }
        if (ipv6ServerAddress != null) {
            ipv6ServerAddressTlv = ByteUtils.concat(ByteUtils.concat(new byte[] { TAG_IPV6_SERVER_ADDRESS },
                    new byte[] { (byte) ipv6ServerAddress.length }), ipv6ServerAddress);
        }
        // Emitted only when at least one function-specific piece was appended; in that case the
        // earlier padding has made it the full 14-byte set.
        if (lenFunctionSpecific > 0) {
            functionSpecificTlv = ByteUtils.concat(ByteUtils.concat(new byte[] { TAG_FUNCTION_SPECIFIC_INFO },
                    new byte[] { lenFunctionSpecific }), buffer.toByteArray());
        }

        // The final order is version, enabled, IPv6, IPv4, IPv4 peer, MAC, device name, UUID,
        // model name, function-specific, IPv6 server, signature, with absent TLVs passed as null.
        // parse dispatches on the tag, so reading does not depend on this order.
        return ByteUtils.concat(version, ByteUtils.concat(enabledTlv, ByteUtils.concat(ipv6AddressTlv,
                ByteUtils.concat(ipv4AddressTlv, ByteUtils.concat(ipv4PeerAddressTlv,
                ByteUtils.concat(macAddressTlv, ByteUtils.concat(deviceNameTlv, ByteUtils.concat(uuidTlv,
                ByteUtils.concat(modelNameTlv, ByteUtils.concat(functionSpecificTlv,
                ByteUtils.concat(ipv6ServerAddressTlv, signatureTlv)))))))))));
    }

    @Override
    boolean parse() {
        // Decodes only when super.parse() returns false and a payload is present; otherwise it
        // just returns the current parsed flag.
        if (super.parse() == false && (payload != null)) {

            // versions
            ByteArrayInputStream bais = new ByteArrayInputStream(payload, 0, payload.length);
            // The first two bytes are the version, and every byte after them is TLV data.
            version = ByteUtils.bytesToShort(ByteUtils.readBytes(bais, 2));

            byte[] payloadBytes = ByteUtils.readBytes(bais, bais.available());
            // One-byte tags and one-byte lengths match getPayloadBytes. Tags the switch does not
            // list are skipped. Reading stops at the first entry whose length runs past the end,
            // and fields read before that entry are kept.
            TlvReader tlvReader = new TlvReader(payloadBytes, true, true);
            for (TlvEntry entry = tlvReader.next(); entry != null; entry = tlvReader.next()) {
                switch (entry.getType()) {
                    case TAG_ENABLED:
                        byte[] rawEnable = entry.getValue();
                        // Any first byte other than 0x01 reads as false, and an empty value leaves
                        // the field unchanged.
                        if (rawEnable != null && rawEnable.length > 0) {
                            enabled = (rawEnable[0] == 0x01);
                        }
                        break;
                    case TAG_DEVICE_NAME:
                        byte[] rawDeviceName = entry.getValue();
                        if (rawDeviceName != null) {
                            deviceName = ByteUtils.bytesToString(rawDeviceName);
                        }
                        break;
                    case TAG_IPV6_ADDRESS:
                        byte[] rawIpv6Address = entry.getValue();
                        if (rawIpv6Address != null) {
                            ipv6Address = rawIpv6Address;
                        }
                        break;
                    case TAG_IPV4_ADDRESS:
                        byte[] rawIpv4Address = entry.getValue();
                        if (rawIpv4Address != null) {
                            ipv4Address = rawIpv4Address;
                        }
                        break;
                    case TAG_IPV6_SERVER_ADDRESS:
                        byte[] rawIpv6ServerAddress = entry.getValue();
                        if (rawIpv6ServerAddress != null) {
                            ipv6ServerAddress = rawIpv6ServerAddress;
                        }
                        break;
                    case TAG_UUID:
                        byte[] rawUuid = entry.getValue();
                        if (rawUuid != null) {
                            byte[] uuidUpper = new byte[8];
                            byte[] uuidLower = new byte[8];
                            // bais is reused for the UUID value, which needs 16 bytes. With a
                            // 12-byte value, readUpper is 8 but readLower is 4, so uuid keeps its
                            // previous value.
                            bais = new ByteArrayInputStream(rawUuid);
                            int readUpper = bais.read(uuidUpper, 0, 8);
                            int readLower = bais.read(uuidLower, 0, 8);
                            if (readUpper == 8 && readLower == 8) {
                                long upper = ByteUtils.bytesToLong(uuidUpper);
                                long lower = ByteUtils.bytesToLong(uuidLower);
                                uuid = new UUID(upper, lower);
                            }
                        }
                        break;
                    case TAG_MODEL_NAME:
                        byte[] rawModelName = entry.getValue();
                        if (rawModelName != null) {
                            modelName = ByteUtils.bytesToString(rawModelName);
                        }
                        break;
                    case TAG_MAC_ADDRESS:
                        byte[] rawMacAddress = entry.getValue();
                        if (rawMacAddress != null) {
                            // Rebuilds the colon-separated text form from the raw bytes.
                            macAddress = ByteUtils.bytesToHexString(rawMacAddress, ":", false);
                        }
                        break;
                    case TAG_FUNCTION_SPECIFIC_INFO:
                        byte[] rawSpecificInfo = entry.getValue();
                        if (rawSpecificInfo != null) {
                            // Fixed layout: a 2-byte session id, then the group, server and client
                            // addresses at 4 bytes each, in the order getPayloadBytes writes them.
                            bais = new ByteArrayInputStream(rawSpecificInfo, 0, rawSpecificInfo.length);
                            sessionId = ByteUtils.bytesToShort(ByteUtils.readBytes(bais, 2));
                            ipv4GroupAddress = ByteUtils.readBytes(bais, 4);
                            ipv4ServerAddress = ByteUtils.readBytes(bais, 4);
                            ipv4ClientAddress = ByteUtils.readBytes(bais, 4);
                        }
                        break;
                    case TAG_SIGNATURE:
                        byte[] rawSignature = entry.getValue();
                        if (rawSignature != null) {
                            signature = rawSignature;
                        }
                        break;
                    case TAG_IPV4_PEER_ADDRESS:
                        byte[] rawIpv4PeerAddress = entry.getValue();
                        if (rawIpv4PeerAddress != null) {
                            ipv4PeerAddress = rawIpv4PeerAddress;
                        }
                        break;
                }
            }

            // Set even when the TLV walk stopped early on an entry whose length overran the data.
            parsed = true;
        }

        return parsed;
    }

    public int getVersion() {
        return version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Builds a new InetAddress from the stored bytes on each call and returns null when the field
     * is unset. The static call resolves to InetAddress.getByAddress, so the result type follows
     * the byte count: 16 bytes give IPv6, 4 give IPv4, and any other length throws, prints the
     * trace and yields null.
     */
    public InetAddress getIpv6Address() {
        InetAddress addr = null;
        if (ipv6Address != null) {
            try {
                addr = Inet6Address.getByAddress(ipv6Address);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return addr;
    }

    /**
     * The raw bytes go out in their own TLV, placed after the function-specific block.
     */
    public void setIpv6ServerAddress(InetAddress ipv6ServerAddress) {
        this.ipv6ServerAddress = ipv6ServerAddress.getAddress();
    }

    /**
     * The same conversion as getIpv6Address; the Inet4Address qualifier does not limit the result
     * to IPv4, because the byte count decides the type.
     */
    public InetAddress getIpv4Address() {
        InetAddress addr = null;
        if (ipv4Address != null) {
            try {
                addr = Inet4Address.getByAddress(ipv4Address);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return addr;
    }

    public InetAddress getIpv4PeerAddress() {
        InetAddress addr = null;
        if (ipv4PeerAddress != null) {
            try {
                addr = Inet4Address.getByAddress(ipv4PeerAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return addr;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * Returns -1 when no session id was set or parsed.
     */
    public short getSessionId() {
        return sessionId;
    }

    /**
     * Converted from the 4 bytes parse read from the function-specific TLV; if the writer padded
     * it, this is the all-zero address rather than null.
     */
    public InetAddress getIpv4GroupAddress() {
        InetAddress addr = null;
        if (ipv4GroupAddress != null) {
            try {
                addr = Inet4Address.getByAddress(ipv4GroupAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return addr;
    }

    public InetAddress getIpv4ServerAddress() {
        InetAddress addr = null;
        if (ipv4ServerAddress != null) {
            try {
                addr = Inet4Address.getByAddress(ipv4ServerAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return addr;
    }

    public InetAddress getIpv4ClientAddress() {
        InetAddress addr = null;
        if (ipv4ClientAddress != null) {
            try {
                addr = Inet4Address.getByAddress(ipv4ClientAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return addr;
    }

    public InetAddress getIpv6ServerAddress() {
        InetAddress addr = null;
        if (ipv6ServerAddress != null) {
            try {
                addr = Inet6Address.getByAddress(ipv6ServerAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return addr;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getSignature() {
        return signature;
    }
}
