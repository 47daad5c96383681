/*
 * Holds one tag-length-value entry as read, and getType returns the same number as getTag.
 */
package com.hp.handover;

/**
 * One tag-length-value entry read by TlvReader. The tag is also called the entry's type.
 */
class TlvEntry {
    private final int tag;
    private final int length;
    private final byte[] value;

    TlvEntry(int tag, int length, byte[] value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public int getType() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    /**
     * The array is returned as held, not copied, so a caller that changes it changes the entry.
     */
    public byte[] getValue() {
        return value;
    }
}
