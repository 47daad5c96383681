/*
 * Reads BER-encoded SNMP data from a stream and counts consumed bytes in `fCurrentPosition`.
 * Callers read a header with `decodeHeader`, then pass its length to `decodeInteger`, `decodeOID`
 * or `decodeString`. `beginBlock`, `isBlockCompleted` and `endBlock` keep a stack of absolute end
 * offsets derived from that count, so nested sequences can be walked and their unread tails
 * skipped. Every read must update `fCurrentPosition`, or the block offsets drift. Reading consumes
 * the stream and never rewinds.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;

final class SNMPDecoder {

	
	private final InputStream fStream;
	
	/**
	 * Bytes consumed so far; block end offsets are measured against this count.
	 */
	private int fCurrentPosition = 0;
	
	private static final int kREAD_CHUNK_SIZE = 1024;
	
	/**
	 * Absolute end offsets of the open blocks, innermost first.
	 */
	private final LinkedList<Integer> fBlocksStack = new LinkedList<Integer>();
	
	
	public SNMPDecoder(final InputStream aStream) {
		fStream = aStream;
	}
	
	
	/**
	 * Advances fCurrentPosition by the number of bytes actually skipped.
	 */
	public void skipData(final int anAmount) throws IOException {
		
		fCurrentPosition += (int) fStream.skip(anAmount);
	}

	
	/**
	 * Returns null for multi-byte tag numbers and for long-form lengths with zero or more than
	 * four length bytes; bytes already read stay consumed. For example, 0x30 0x82 0x01 0x2C gives
	 * type 0x30 and length 300.
	 */
	public HeaderInfo decodeHeader() throws IOException {
		
		HeaderInfo theInfo = null;
		
		final byte theType = readByte();
		if ((theType & SNMPConstants.kGBSNMPTypeExtensionID) != SNMPConstants.kGBSNMPTypeExtensionID) {// Short form (identifier < 31) only supported
			final byte theFirstLengthByte = readByte();
			if ( (theFirstLengthByte & SNMPConstants.kGBSNMPLongLength) == 0 )//Short form of length (<= 127 bytes)?
				theInfo = new HeaderInfo(theType, theFirstLengthByte);
			else {//Long form
				final int theLengthSize = theFirstLengthByte & (~SNMPConstants.kGBSNMPLongLength);
				if ( (theLengthSize != 0) &&
					 (theLengthSize <= 4) ) {//At most 4 length bytes supported

					int theHeaderLength = 0;
					// Accumulates the length bytes big-endian, so 0x01 0x2C becomes 0x012C = 300.
					for (byte i = (byte)theLengthSize; i > 0; i--) {
						final byte theNextLengthByte = readByte();
						theHeaderLength <<= 8;
						theHeaderLength |= theNextLengthByte & 0xff;
					}
					
					theInfo = new HeaderInfo(theType, theHeaderLength);
				}
			}
		}

		return theInfo;
	}
	
	
	/**
	 * Decodes a big-endian two's-complement value, sign-extended from its first byte. For example,
	 * 0xFF 0x38 goes to -1, then 0xFFFFFF38 = -200. Lengths outside 1..4 return null without
	 * reading anything.
	 */
	Integer decodeInteger(int aLength) throws IOException {
		
		int theResult = 0;
		
		if ((aLength <= 0) || (aLength > 4))//using only in-built integer
			return null;
		else {
			
			byte theByte = readByte();
			if ((theByte & (byte)0x80) != 0)//first bit is 1 (cast to integer)
				theResult = ~0;

			theResult = theResult << 8 | theByte & 0xff;

			while (--aLength > 0) {
				theByte = readByte();
				theResult = theResult << 8 | theByte & 0xff;
			}
		}
		
		return theResult;
	}


	String decodeOID(int aLength) throws IOException {
		
		String theResult = null;
		
		if (aLength <= 0) 
			theResult = null;
		else {
			
			// Slot 0 is reserved for the first arc, which is split out of the first encoded
			// element later. The array doubles when full.
			int[] theOIDBuffer = new int[Math.min(aLength, 15) + 1];
			theOIDBuffer[0] = 0;//Will be used for the class
			
			int theOIDLength = 1;

			while (aLength > 0) {//Read all octets, identifying to one element
				
				int theElement = 0;
				while (true) {//Find single OID element, loop while continuation is present
					
					byte theOIDByte = readByte();
					theElement = (theElement << 7) + (theOIDByte & ~(byte)0x80);
					aLength--;

					// An element ends at a byte without the high bit, or when the declared length
					// runs out.
					if (((theOIDByte & (byte)0x80) == 0) || (aLength <= 0))//End of element
						break;
				}
				
				if (theOIDLength >= theOIDBuffer.length)
					theOIDBuffer = Arrays.copyOf(theOIDBuffer, theOIDBuffer.length * 2);
				theOIDBuffer[theOIDLength++] = theElement;
			}
			
			if (theOIDLength >= 2) {
				
				//Create OID element - extracting first element, which may actually represent several IDs (class and various subids)
				int theElement = theOIDBuffer[1];
				if (theElement == 0x2b)				{//0x2b = 1,3
					theOIDBuffer[0] = 1;//class="iso.Identifiedorganization"
					theOIDBuffer[1] = 3;//subid="dod"
				} 
				else if (theElement < 40) {
					theOIDBuffer[0] = 0;//class = "ccitt"
					theOIDBuffer[1] = theElement;
				} 
				else if (theElement < 80) {
					theOIDBuffer[0] = 1;//class = "iso"
					theOIDBuffer[1] = theElement - 40;
				} 
				else {
					theOIDBuffer[0] = 2;
					theOIDBuffer[1] = theElement - 80;
				}
				
				final StringBuilder theOID = new StringBuilder();
				theOID.append(theOIDBuffer[0]);
				for (int i = 1; i < theOIDLength; i++) {
					
					theOID.append('.');
					theOID.append(theOIDBuffer[i]);
				}
				
				theResult = theOID.toString();
			}
		}
		
		return theResult;
	}
	

	/**
	 * Reads up to 1024 bytes at a time until `aLength` bytes are collected. An early end of stream
	 * throws `IOException`, and a non-positive length returns null.
	 */
	byte[] decodeStringBuffer(int aLength) throws IOException {

		byte[] theStringBuffer = null;
		
		if (aLength <= 0) 
			theStringBuffer = null;
		else {
			final int theChunkSize = Math.min(aLength, kREAD_CHUNK_SIZE);
			final ByteArrayOutputStream theCollected = new ByteArrayOutputStream(theChunkSize);
			final byte[] theChunk = new byte[theChunkSize];
			int theRemaining = aLength;
			while (theRemaining > 0) {
				final int theReaden = fStream.read(theChunk, 0, Math.min(theRemaining, theChunkSize));
				if (theReaden <= 0)
					throw new IOException();
				theCollected.write(theChunk, 0, theReaden);
				fCurrentPosition += theReaden;
				theRemaining -= theReaden;
			}
			theStringBuffer = theCollected.toByteArray();
		}
		
		return theStringBuffer;
	}
	
	
	String decodeString(int aLength) throws IOException {

		final byte[] theStringBuffer = decodeStringBuffer(aLength);
		
		String theResult = null;
		if (theStringBuffer != null) {
			try {
				// The bytes are taken as US-ASCII; the result is null when there were no bytes.
				theResult = new String(theStringBuffer, "US-ASCII");
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		return theResult;
	}


	/**
	 * Call this right after `decodeHeader` with its length, so the end offset marks the end of the
	 * contents. For example, position 2 and length 300 give an end of 302.
	 */
	public void beginBlock(int aBlockSize) {
		
		final int theEndOfBlock = fCurrentPosition + aBlockSize; 
		fBlocksStack.addFirst(theEndOfBlock);
	}
	
	
	/**
	 * Pops the innermost block and skips any unread remainder; the skip advances
	 * fCurrentPosition.
	 */
	public void endBlock() throws IOException {
		
		Integer theEndOfBlockNumber = null;
		
		if (!fBlocksStack.isEmpty()) {
			theEndOfBlockNumber = fBlocksStack.getFirst();
			fBlocksStack.removeFirst();
		}
		
		// With no open block the end is 0, so nothing is skipped.
		final int theEndOfBlock = (theEndOfBlockNumber != null) ? theEndOfBlockNumber.intValue() : 0;
		if (theEndOfBlock > fCurrentPosition)
			fCurrentPosition += (int) fStream.skip(theEndOfBlock - fCurrentPosition);
	}
	
	
	public boolean isBlockCompleted() {

		Integer theEndOfBlockNumber = fBlocksStack.isEmpty() ? null : fBlocksStack.getFirst();
		final int theEndOfBlock = (theEndOfBlockNumber != null) ? theEndOfBlockNumber.intValue() : 0;
		
		// With no open block the end is 0, so this reports true.
		return (fCurrentPosition >= theEndOfBlock);
	}
	

	public void clearBlocks() {
	}
	


	/**
	 * Throws `IOException` at the end of the stream instead of returning -1.
	 */
	private final byte readByte() throws IOException {
		
		final int theByte = fStream.read();
		if (theByte == -1)
			throw new IOException();

		fCurrentPosition++;
		
		return (byte)theByte;
	}
	
	
	private final int readData(final byte[] anData) throws IOException {
		
		final int theReaden = fStream.read(anData);
		if ((theReaden == -1) || (theReaden < anData.length))
			throw new IOException();

		fCurrentPosition += theReaden;
		
		return theReaden;
	}
	
	
	/**
	 * `type` keeps the whole identifier byte, including the class and constructed bits.
	 */
	public static final class HeaderInfo {
		
		public final byte type;
		public final int length;
		
		private HeaderInfo(final byte aType, final int aLength) {
			
			type = aType;
			length = aLength;
		}
	}

}
