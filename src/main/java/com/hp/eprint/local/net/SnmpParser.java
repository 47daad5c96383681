/*
 * Walks an SNMP response datagram with a single forward-moving cursor, pos, that is bounded by
 * end, the end of the packet's valid bytes. The constructor consumes the message header and opens
 * the variable-binding list, keeping the error status. The caller then alternates getOID with one
 * value getter per binding, and can call finish to check that nothing is left. Lengths of
 * constructed elements are read and discarded, so only end limits reads, and each binding must be
 * read in full before the next getOID can find its SEQUENCE tag.
 */
package com.hp.eprint.local.net;

import java.net.DatagramPacket;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;

/**
 * Reads an SNMP v1/v2c response datagram (BER) in order: the header on construction, then one
 * variable binding after another, each as {@link #getOID()} followed by a value getter.
 */
public final class SnmpParser {

    private static final int TAG_INTEGER = 0x02;
    private static final int TAG_OCTET_STRING = 0x04;
    private static final int TAG_NULL = 0x05;
    private static final int TAG_OID = 0x06;
    private static final int TAG_SEQUENCE = 0x30;

    /** An object identifier as read from a variable binding. */
    public static final class OID {
        private final int[] parts;

        OID(int[] parts) {
            this.parts = parts;
        }

        /**
         * Joins the parts with dots: {1, 3, 6, 1} prints as 1.3.6.1.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    builder.append('.');
                }
                builder.append(parts[i]);
            }
            return builder.toString();
        }
    }

    private final byte[] data;
    /**
     * Index just past the packet's last byte; reads stop here even when the backing array is
     * larger.
     */
    private final int end;
    private int pos;
    private final int errorStatus;

    public SnmpParser(DatagramPacket pkt) throws ProtocolException {
        data = pkt.getData();
        pos = pkt.getOffset();
        end = pkt.getOffset() + pkt.getLength();
        enter(TAG_SEQUENCE);
        readInteger(); // version
        readTagged(TAG_OCTET_STRING); // community
        // the PDU: context specific, constructed (0xA0 .. 0xA4)
        int pduTag = readByte();
        // The mask keeps the top three bits, so any tag from 0xA0 to 0xBF passes as
        // context-specific constructed; the PDU's length is then read and ignored.
        if ((pduTag & 0xE0) != 0xA0) {
            throw new ProtocolException("Not an SNMP PDU: " + Integer.toHexString(pduTag));
        }
        readLength();
        readInteger(); // request id
        errorStatus = (int) readInteger();
        readInteger(); // error index
        enter(TAG_SEQUENCE); // variable bindings
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    /** Opens the next variable binding and reads its name. */
    public OID getOID() throws ProtocolException {
        enter(TAG_SEQUENCE);
        byte[] raw = readTagged(TAG_OID);
        if (raw.length == 0) {
            throw new ProtocolException("Empty OID");
        }
        int[] parts = new int[raw.length + 1];
        int count = 0;
        // The first byte packs the first two arcs as 40*x+y: 0x2B (43) gives 1 and 3.
        parts[count++] = (raw[0] & 0xFF) / 40;
        parts[count++] = (raw[0] & 0xFF) % 40;
        int value = 0;
        for (int i = 1; i < raw.length; i++) {
            // Base-128 with a continuation bit: 0x81 0x00 gives 1, then (1<<7)|0 = 128, and a part
            // ends at the byte whose high bit is clear.
            value = (value << 7) | (raw[i] & 0x7F);
            if ((raw[i] & 0x80) == 0) {
                parts[count++] = value;
                value = 0;
            }
        }
        int[] result = new int[count];
        System.arraycopy(parts, 0, result, 0, count);
        return new OID(result);
    }

    /** Reads an integer value (INTEGER, Counter, Gauge, TimeTicks); a NULL value reads as 0. */
    public int getInt() throws ProtocolException {
        int tag = data[checkPos()] & 0xFF;
        // NULL and the SNMPv2 exception tags 0x80 to 0x82 are consumed as a whole element, so
        // callers see 0 for an object the agent has no value for.
        if (tag == TAG_NULL || tag == 0x80 || tag == 0x81 || tag == 0x82) {
            readTagged(tag);
            return 0;
        }
        pos++;
        // The contents are consumed before the tag is checked, so even a rejected value leaves the
        // cursor after it.
        byte[] raw = readContents(readLength());
        if (tag != TAG_INTEGER && (tag < 0x41 || tag > 0x43)) {
            throw new ProtocolException("Not an integer: " + Integer.toHexString(tag));
        }
        // INTEGER is sign-extended, while Counter, Gauge and TimeTicks (0x41 to 0x43) are not: a
        // single byte 0x80 reads as -128 for INTEGER but 128 for a Counter, before both are
        // narrowed to int.
        return (int) toLong(raw, tag == TAG_INTEGER);
    }

    /** Reads an OCTET STRING value; a NULL or missing value reads as empty. */
    public byte[] getOctetString() throws ProtocolException {
        int tag = data[checkPos()] & 0xFF;
        // Any other tag is skipped along with its contents, so the cursor still lands on the next
        // binding.
        if (tag != TAG_OCTET_STRING) {
            readTagged(tag);
            return new byte[0];
        }
        return readTagged(TAG_OCTET_STRING);
    }

    public String getString() throws ProtocolException {
        return new String(getOctetString(), StandardCharsets.UTF_8).trim();
    }

    /** Rejects data left over after the last value read. */
    public void finish() throws ProtocolException {
        if (pos != end) {
            throw new ProtocolException((end - pos) + " unread bytes in SNMP packet");
        }
    }

    private int checkPos() throws ProtocolException {
        if (pos >= end) {
            throw new ProtocolException("SNMP packet truncated");
        }
        return pos;
    }

    private int readByte() throws ProtocolException {
        int value = data[checkPos()] & 0xFF;
        pos++;
        return value;
    }

    private int readLength() throws ProtocolException {
        int first = readByte();
        // Short form: a byte below 0x80 is the length itself. Long form: the low seven bits count
        // the big-endian length bytes that follow, e.g. 0x82 0x01 0x00 gives 256; only one to
        // three such bytes are accepted, which keeps the result within int.
        if ((first & 0x80) == 0) {
            return first;
        }
        int count = first & 0x7F;
        if (count == 0 || count > 3) {
            throw new ProtocolException("Bad BER length");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | readByte();
        }
        return length;
    }

    private void enter(int tag) throws ProtocolException {
        int found = readByte();
        if (found != tag) {
            throw new ProtocolException("Expected tag " + Integer.toHexString(tag) + " but got "
                    + Integer.toHexString(found));
        }
        readLength();
    }

    private byte[] readTagged(int tag) throws ProtocolException {
        int found = readByte();
        if (found != tag) {
            throw new ProtocolException("Expected tag " + Integer.toHexString(tag) + " but got "
                    + Integer.toHexString(found));
        }
        return readContents(readLength());
    }

    private byte[] readContents(int length) throws ProtocolException {
        // Checked against end, so a declared length larger than what remains of the packet fails
        // here before any copy.
        if (length < 0 || pos + length > end) {
            throw new ProtocolException("SNMP packet truncated");
        }
        byte[] result = new byte[length];
        System.arraycopy(data, pos, result, 0, length);
        pos += length;
        return result;
    }

    private long readInteger() throws ProtocolException {
        return toLong(readTagged(TAG_INTEGER), true);
    }

    private static long toLong(byte[] raw, boolean signed) {
        // In signed mode a negative first byte starts the value from all ones so the shifts
        // sign-extend: {0xFF} gives -1, {0x00, 0x80} gives 128, and empty contents give 0.
        long value = (signed && raw.length > 0 && raw[0] < 0) ? -1 : 0;
        for (byte b : raw) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
