/*
 * Maps DNS type numbers to the few types used here by a linear search.
 */
package com.hp.esupplies.network.MDNS.types;

/**
 * DNS record types the service browser asks for and reads; any other type is TYPE_IGNORE.
 */
public enum MDNSRecordType {
	TYPE_IGNORE(0), TYPE_A(1), TYPE_PTR(12), TYPE_TXT(16), TYPE_AAAA(28), TYPE_SRV(33);

	private final int fIndex;

	MDNSRecordType(int anIndex) {
		this.fIndex = anIndex;
	}

	public int getIndex() {
		return fIndex;
	}

	public static MDNSRecordType typeForIndex(int anIndex) {
		// Numbers not listed, e.g. 5, and 0 itself all give TYPE_IGNORE.
		for (MDNSRecordType theType : values()) {
			if (theType.fIndex == anIndex) {
				return theType;
			}
		}
		return TYPE_IGNORE;
	}
}
