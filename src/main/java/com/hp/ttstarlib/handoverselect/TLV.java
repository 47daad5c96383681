/*
 * Holds one type-length-value entry; the length is stored as given, separate from the value array,
 * and the array is kept without copying.
 */
package com.hp.ttstarlib.handoverselect;

/**
 * One type-length-value record read by TLVProcessor.
 */
class TLV {
    private final int type;
    private final int length;
    private final byte[] value;

    TLV(int type, int length, byte[] value) {
        this.type = type;
        this.length = length;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public byte[] getValue() {
        return value;
    }
}
