/*
 * Walks a byte array as a sequence of tag-length-value entries, returning one TlvEntry per call to
 * next() and null once the data ends or an entry's length runs past the end. The constructors only
 * choose the tag and length widths, which default to two bytes each. offset, lengthOffset and
 * valueOffset then track where the current entry's tag, length and value start from one call to
 * the next.
 */
package com.hp.handover;

import com.hp.handover.util.ByteUtils;

import java.util.Arrays;

class TlvReader {

    byte[] data;

    /**
     * remaining counts the bytes not yet consumed, and offset is where the current entry's tag
     * starts.
     */
    int remaining;
    int offset;

    int tagSize = 2;
    int lengthSize = 2;

    int tagWidth;
    int lengthWidth;
    int lengthOffset;
    int valueOffset;

    public TlvReader(byte[] data) {
        this.data = data;
        remaining = data.length;
        offset = 0;
        tagWidth = tagSize;
        lengthWidth = lengthSize;
        lengthOffset = offset + tagWidth;
        valueOffset = lengthOffset + lengthWidth;
    }

    public TlvReader(byte[] data, boolean tagOne) {
        if (tagOne) {
            tagSize = 1;
        } else {
            tagSize = 2;
        }

        lengthSize = 2;

        this.data = data;
        remaining = data.length;
        offset = 0;
        tagWidth = tagSize;
        lengthWidth = lengthSize;
        lengthOffset = offset + tagWidth;
        valueOffset = lengthOffset + lengthWidth;
    }

    public TlvReader(byte[] data, boolean tagOne, boolean lenOne) {

        if (tagOne) {
            tagSize = 1;
        } else {
            tagSize = 2;
        }

        if (lenOne) {
            lengthSize = 1;
        } else {
            lengthSize = 2;
        }

        this.data = data;
        remaining = data.length;
        offset = 0;
        tagWidth = tagSize;
        lengthWidth = lengthSize;
        lengthOffset = offset + tagWidth;
        valueOffset = lengthOffset + lengthWidth;
    }

    public TlvReader(byte[] data, int tagSize, int lengthSize) {
        this.tagSize = tagSize;
        this.lengthSize = lengthSize;

        this.data = data;
        remaining = data.length;
        offset = 0;
        tagWidth = tagSize;
        lengthWidth = lengthSize;
        lengthOffset = offset + tagWidth;
        valueOffset = lengthOffset + lengthWidth;
    }

    public TlvEntry next() {
        int tlvType;
        int tlvLength;
        byte[] tlvValue;

        TlvEntry rv = null;

        // Reads only while a complete tag-and-length header fits inside the array.
        if ((data != null) && (remaining > 0) && (valueOffset <= data.length)) {
            tlvType = ByteUtils.bytesToInt(Arrays.copyOfRange(data, offset, offset + tagSize));
            tlvLength = ByteUtils.bytesToInt(Arrays.copyOfRange(data, lengthOffset, lengthOffset + lengthSize));
            // A negative length, or one longer than the bytes after the header, zeroes remaining,
            // so this call and every later call return null.
            if (tlvLength < 0 || tlvLength > data.length - valueOffset) {
                remaining = 0;
                return null;
            }
            tlvValue = Arrays.copyOfRange(data, valueOffset, valueOffset + tlvLength);

            // Moves past the header and the value. With a one-byte tag and length, a 4-byte value
            // moves offset from 0 to 6, so the next length starts at 7 and the next value at 8.
            remaining -= (tagWidth + tlvLength + lengthWidth);
            offset += (tagWidth + tlvLength + lengthWidth);

            lengthOffset = offset + tagWidth;
            valueOffset = lengthOffset + lengthWidth;

            rv = new TlvEntry(tlvType, tlvLength, tlvValue);
        }

        return rv;
    }
}
