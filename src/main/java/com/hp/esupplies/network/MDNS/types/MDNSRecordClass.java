/*
 * Maps the 16-bit class field of a record to a class, keeping the top flag bit apart from the
 * class number.
 */
package com.hp.esupplies.network.MDNS.types;

/**
 * DNS record classes. In mDNS the top bit of the class field is a flag (unique answer, or
 * unicast reply wanted), not part of the class.
 */
public enum MDNSRecordClass {
	CLASS_UNKNOWN(0), CLASS_IN(1);

	private static final int kCLASS_MASK = 0x7FFF;
	private static final int kCLASS_UNIQUE = 0x8000;

	private final int fIndex;

	MDNSRecordClass(int anIndex) {
		this.fIndex = anIndex;
	}

	public int getIndex() {
		return fIndex;
	}

	public boolean isUnique(int anIndex) {
		// Reads only the argument, not this constant: 0x8001 gives true, and 0x0001 gives false.
		return (anIndex & kCLASS_UNIQUE) != 0;
	}

	public static MDNSRecordClass classForIndex(int anIndex) {
		// Example: 0x8001 masks to 1, which is CLASS_IN; any other class number gives
		// CLASS_UNKNOWN.
		int theIndex = anIndex & kCLASS_MASK;
		for (MDNSRecordClass theClass : values()) {
			if (theClass.fIndex == theIndex) {
				return theClass;
			}
		}
		return CLASS_UNKNOWN;
	}
}
