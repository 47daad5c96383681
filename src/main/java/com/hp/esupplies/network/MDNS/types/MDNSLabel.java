/*
 * Maps a label's length byte to its kind and value by splitting the top two bits from the low six.
 */
package com.hp.esupplies.network.MDNS.types;

/**
 * Kinds of label in a DNS name, told by the two top bits of the label's length byte
 * (RFC 1035, 4.1.4): a plain label, or a pointer to a name earlier in the message.
 */
public enum MDNSLabel {
	Standard(0x00), Extended(0x40), Unknown(0x80), Compressed(0xC0);

	private static final int kLABEL_MASK = 0xC0;
	private static final int kLABEL_NOT_MASK = 0x3F;

	private final int fIndex;

	MDNSLabel(int anIndex) {
		this.fIndex = anIndex;
	}

	public static MDNSLabel labelForByteIndex(int anIndex) {
		// Example: 0xC5 masks to 0xC0, which is Compressed, and labelValueForIndex gives 5; 0x07
		// is Standard with a length of 7.
		int theMasked = anIndex & kLABEL_MASK;
		for (MDNSLabel theLabel : values()) {
			if (theLabel.fIndex == theMasked) {
				return theLabel;
			}
		}
		return Unknown;
	}

	/** The length, or the high bits of a pointer's offset, held below the kind bits. */
	public static int labelValueForIndex(int anIndex) {
		return anIndex & kLABEL_NOT_MASK;
	}
}
