/*
 * Reads big-endian DNS wire data from a byte buffer and decodes names, including compression
 * pointers. Each label read is recorded in fNames under the offset where it started, together with
 * the full name suffix from there, so a later pointer is answered from this table. A pointer to
 * unseen earlier data is followed by jumping back, reading and restoring the position. The table
 * lives in the stream, so a message's entries must all be read in order through one instance.
 */
package com.hp.esupplies.network.MDNS.packets;

import android.util.SparseArray;

import com.hp.esupplies.network.MDNS.types.MDNSLabel;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for reading information from a DNS message packet.
 */
public class DNSMessageInputStream extends ByteArrayInputStream {

	/**
	 * Construct a DNSMessageInputStream.
	 * @param aBuffer The byte data connected with this stream.
	 */
	public DNSMessageInputStream(byte[] aBuffer) {
		this(aBuffer, 0, aBuffer.length);
	}

	/**
	 * Construct a DNSMessageInputStream.
	 * @param aBuffer The byte data connected with this stream.
	 * @param aLength The number of bytes to connect with this stream.
	 */
	public DNSMessageInputStream(byte[] aBuffer, int aLength) {
		this(aBuffer, 0, aLength);
	}

	/**
	 * Construct a DNSMessageInputStream.
	 * @param aBuffer The byte data connected with this stream.
	 * @param anOffset the byte offset of the first byte in the buffer
	 * @param aLength The number of bytes to connect with this stream.
	 */
	public DNSMessageInputStream(byte[] aBuffer, int anOffset, int aLength) {
		super(aBuffer, anOffset, aLength);
	}

	// byte handler

	public int readByte() {
		return super.read();
	}

	// short handler

	public int readUnsignedShort() {
		// Java evaluates the two reads left to right, so bytes 0x01 0x02 give 258. At the end of
		// the data, read returns -1 and the result is -1.
		return ((read() << 8) | read());
	}

	// int handler

	public int readInt() {
		return ((readUnsignedShort() << 16) | readUnsignedShort());
	}

	// byte array handler

	public byte[] readBytes(int aLength) {
		byte[] theBytes = new byte[aLength];
		// The number of bytes actually read is not checked; positions past the end of the data
		// stay zero in the returned array.
		super.read(theBytes, 0, aLength);
		return theBytes;
	}

	// DNS specific handler

	public String readName() {
		Map<Integer, StringBuilder> theNames = new HashMap<Integer, StringBuilder>();
		StringBuilder theBuffer = new StringBuilder();

		boolean theCompletionFlag = false; // any sort of delimiter completes a string
		while (theCompletionFlag == false) { // strings of any sort get read here

			int theLength = read();
			// A zero length byte ends the name normally, and -1 means the data ran out; both stop
			// the loop.
			if (theLength <= 0) { // Make sure we terminate on negative numbers.
				// Not a delimiter.
				break;
			}

			MDNSLabel theLabel = MDNSLabel.labelForByteIndex(theLength);
			switch (theLabel) {
				case Compressed: {
					// The low bits of the first byte and all of the next byte together form the
					// offset that the pointer refers to.
					int theIndex = (MDNSLabel.labelValueForIndex(theLength) << 8) | read();
					String theCompressedLabel = getCompressedLabel(theIndex);
					if ((theCompressedLabel != null) && (theCompressedLabel.length() > 0)) {
						theBuffer.append(theCompressedLabel);

						// Each label started earlier in this name also gets the pointed-to suffix,
						// so its table entry holds the complete remaining name.
						for (StringBuilder thePreviousLabel : theNames.values()) {
							thePreviousLabel.append(theCompressedLabel);
						}
					}
					// There can be only one terminator.
					theCompletionFlag = true;
				}
					break;

				case Standard: {
					// pos has already moved past the length byte, so the label starts one byte
					// back. For example, "a" then "b" read from offset 12 are recorded as 12 for
					// "a.b." and 14 for "b.".
					int theOffset = pos - 1;
					StringBuilder theLabel1 = new StringBuilder();

					theLabel1 = readUTF(theLength, theLabel1).append('.');

					theBuffer.append(theLabel1);
					for (StringBuilder thePreviousLabel : theNames.values()) {
						thePreviousLabel.append(theLabel1);
					}

					theNames.put(theOffset, theLabel1);
				}
					break;

				default:
					break;
			}
		}

		for (Map.Entry<Integer, StringBuilder> theEntry : theNames.entrySet()) {
			this.fNames.put(theEntry.getKey().intValue(), theEntry.getValue().toString());
		}

		return theBuffer.toString();
	}

	public String readNonNameString() {
		int theLength = read();
		return readUTF(theLength, new StringBuilder()).toString();
	}

	// private methods

	private StringBuilder readUTF(int aLength, StringBuilder aBuffer) {
		DataReadHelper.readUTF(this, aLength, aBuffer);
		return aBuffer;
	}

	private String getCompressedLabel(int anIndex) {

		String theCompressedLabel = this.fNames.get(anIndex);
		if (theCompressedLabel == null) {

			// Only pointers to earlier data are followed, and the position is restored afterwards
			// so reading continues after the pointer.
			if (anIndex < this.pos) {
				int theCurrentPosition = this.pos;
				this.pos = anIndex;
				// The empty marker makes a pointer that loops back to this offset resolve to an
				// empty string, which is not appended, so the recursion ends.
				this.fNames.put(anIndex, ""); // mark as in progress so a looping pointer ends
				theCompressedLabel = readName();
				this.pos = theCurrentPosition;
				if ("".equals(this.fNames.get(anIndex))) {
					this.fNames.remove(anIndex);
				}
			}
		}

		if (theCompressedLabel == null) {
			this.fNames.put(anIndex, "");
		}

		return theCompressedLabel;
	}

	/**
	 * Field fNames.
	 */
	private final SparseArray<String> fNames = new SparseArray<String>();
}
