/*
 * Builds big-endian DNS wire data in memory and compresses names. Each name suffix written is
 * remembered with its offset, and a later name ending in a known suffix gets a two-byte pointer
 * instead of the repeated labels. fOffset shifts the recorded offsets when this buffer does not
 * start at the front of the final message. The table lasts for the stream's lifetime, so
 * compression covers every name written through one instance.
 */
package com.hp.esupplies.network.MDNS.packets;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DNSMessageOutputStream extends ByteArrayOutputStream {

	/**
	 * Construct a DNSMessageOutputStream.
	 * 
	 * @param aSize The initial size of the data buffer.
	 */
	public DNSMessageOutputStream(int aSize) {
		this(aSize, 0);
	}

	/**
	 * Construct a DNSMessageOutputStream.
	 * 
	 * @param aSize The initial size of the data buffer.
	 * @param anOffset the offset in the "conceptual" underlying buffer where we are placing data
	 */
	public DNSMessageOutputStream(int aSize, int anOffset) {
		super(aSize);

		this.fOffset = anOffset;
	}

	/**
	 * Write a byte to the underlying buffer.
	 * 
	 * @param aValue The byte value to write.
	 */
	public void writeByte(int aValue) {
		// Only the low eight bits are kept, so callers can pass ints and shifted values without
		// masking them.
		write(aValue & 0xFF);
	}

	/**
	 * Write a sequence of bytes to the underlying buffer. The bytes are all
	 * written starting with the first index.
	 * 
	 * @param aData An array of bytes to write.
	 */
	@Override
	public void writeBytes(byte[] aData) {
		if (aData != null) {
			writeBytes(aData, 0, aData.length);
		}
	}

	/**
	 * Write a sequence of bytes to the underlying buffer.
	 * 
	 * @param aData An array of bytes to write.
	 * @param anOffset The index of the first byte to write.
	 * @param aLength The number of bytes to write.
	 */
	public void writeBytes(byte[] aData, int anOffset, int aLength) {
		for (int i = 0; i < aLength; i++) {
			writeByte(aData[anOffset + i]);
		}
	}

	/**
	 * Write a short value to the underlying buffer.
	 * 
	 * @param aValue The short value to write.
	 */
	public void writeShort(int aValue) {
		// Big-endian order: 0x1234 is written as 0x12 then 0x34.
		writeByte(aValue >> 8);
		writeByte(aValue);
	}

	/**
	 * Write an int value to the underlying buffer.
	 * 
	 * @param aValue The int value to write.
	 */
	public void writeInt(int aValue) {
		writeShort(aValue >> 16);
		writeShort(aValue);
	}

	/**
	 * Write a complete name to the underlying buffer.
	 * 
	 * @param aName The name to write.
	 */
	public void writeName(String aName) {
		writeName(aName, true);
	}

	/**
	 * Write a complete name to the underlying buffer.
	 * 
	 * @param aName The name to write.
	 * @param aUseCompressionFlag If <code>true</code> use compression by default.
	 */
	public void writeName(String aName, boolean aUseCompressionFlag) {

		// Each pass uses the remaining text as the lookup key, writes its first label, then drops
		// that label and one dot. An empty remainder ends the loop, and a null name throws
		// NullPointerException.
		for (String theName = aName; true;) {
			int theIndex = theName.indexOf('.');
			if (theIndex < 0) {
				theIndex = theName.length();
			}

			if (theIndex <= 0) {
				break;
			}

			String theLabel = theName.substring(0, theIndex);

			if (aUseCompressionFlag) {
				Integer theOffset = getNames().get(theName);
				if (theOffset != null) {
					int theOffsetValue = theOffset.intValue();
					// The pointer has its top two bits set and ends the name with no zero byte.
					// For example, if "printer.local." is written at offset 12, "local." sits at
					// 20, and a later "scan.local." writes "scan" followed by 0xC0 0x14.
					writeByte((theOffsetValue >> 8) | 0xC0);
					writeByte(theOffsetValue & 0xFF);
					return;
				} else {
					// add inclusive offset
					getNames().put(theName, Integer.valueOf(size() + this.fOffset));
					writeUTF(theLabel, 0, theLabel.length());
				}
			} else {
				writeUTF(theLabel, 0, theLabel.length());
			}

			theName = theName.substring(theIndex);
			if (theName.startsWith(".")) {
				theName = theName.substring(1);
			}
		}

		// This zero byte ends the name; an empty name is written as this byte alone.
		writeByte(0);
	}

	// private methods

	private void writeUTF(String aString, int anOffset, int aLength) {
		int i;
		int theUTFLength;
		int theChar;

		theUTFLength = 0;
		// The length counts encoded bytes: char 0 and chars 128 to 2047 take two bytes, higher
		// values take three, and the rest take one. For example, "é" (233) is written as 0xC3 0xA9
		// with a length of 2.
		for (i = 0; i < aLength; i++) {
			theChar = aString.charAt(anOffset + i);
			if ((theChar < 1) || (theChar > 127)) {
				if (theChar > 2047) {
					theUTFLength += 3;
				} else {
					theUTFLength += 2;
				}
			} else {
				theUTFLength++;
			}
		}

		// The byte count goes into a single length byte ahead of the label bytes.
		writeByte(theUTFLength);
		for (i = 0; i < aLength; i++) {
			theChar = aString.charAt(anOffset + i);
			if ((theChar < 1) || (theChar > 127)) {
				if (theChar > 2047) {
					writeByte(0xE0 | ((theChar >> 12) & 0xF));
					writeByte(0x80 | ((theChar >> 6) & 0x3F));
					writeByte(0x80 | (((theChar >> 0) & 0x3F)));
				} else {
					writeByte(0xC0 | ((theChar >> 6) & 0x1F));
					writeByte(0x80 | (((theChar >> 0) & 0x3F)));
				}
			} else {
				writeByte(theChar);
			}
		}
	}

	// accessors

	Map<String, Integer> getNames() {
		if (this.fNames == null) {
			this.fNames = new HashMap<String, Integer>();
		}

		return this.fNames;
	}

	// private fields

	private Map<String, Integer> fNames;

	/**
	 * Field fOffset
	 */
	private final int fOffset;
}
