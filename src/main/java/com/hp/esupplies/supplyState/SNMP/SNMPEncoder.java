package com.hp.esupplies.supplyState.SNMP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Builds BER-encoded SNMP data into an in-memory buffer; the size argument is ignored.
 */
final class SNMPEncoder {

	
	private final ByteArrayOutputStream fSream = new ByteArrayOutputStream();

	
	public SNMPEncoder(int aSize) {
	}

	
	public byte[] getData() {
		
		return fSream.toByteArray();
	}

	
	public void appendData(final byte[] anData) throws IOException {
		
		if ((anData != null) && (anData.length > 0)) {
			fSream.write(anData);
		}
	}
	

	/**
	 * Writes the header with the data length, then the data; null data gives a zero-length value.
	 */
	public void appendData(final byte[] anData, byte aType) throws IOException {

		encodeHeader(aType, (short)((anData != null) ? anData.length : 0));
		appendData(anData);
	}


	/**
	 * Lengths below 128 use one byte; up to 255 use 0x81 plus one byte; larger use 0x82 plus two
	 * bytes, e.g. 300 gives 0x82 0x01 0x2C.
	 */
	public void encodeHeader(byte aType, short aLength) throws IOException {

		fSream.write(aType);

		if (aLength < 0x80)
			fSream.write(aLength);
		else if (aLength  <= 0xFF) {
			fSream.write(0x81);
			fSream.write(aLength);
		} 
		else{
			fSream.write(0x82);
			fSream.write((aLength>>8) & 0xFF);
			fSream.write(aLength  & 0xFF);
		}
	}


	public void encodeOID(String anOID, byte aType) throws IOException {

		final String[] theComponents = (anOID != null) ? anOID.split("\\.") : null;
		
		int theComponentsCount = (theComponents != null) ? theComponents.length : 0;
		if (theComponentsCount == 0)
			return;
		
		int theLength = 0;
		// Five bytes per component covers any 32-bit value at seven bits per byte.
		final byte[] theBuffer = new byte[theComponentsCount * 5];//Create enough space, worst case assuming five bytes per element
		
		int theCurrentComponent = 0;
		
		if (theComponentsCount < 2) {
			theBuffer[theLength++] = 0;//Assume class 0 and id 0 if we only have one element
			theCurrentComponent++;
		} 
		else {
			final int theComponent0 = Integer.valueOf(theComponents[0]);//First two elements are class & id
			final int theComponent1 = Integer.valueOf(theComponents[1]);
			
			// First two arcs share one byte as first*40+second, e.g. 1.3 gives 43.
			theBuffer[theLength++] = (byte)(theComponent0 * 40 + theComponent1);//Pack into single byte
			theCurrentComponent += 2;
		}

		//Add every remaining element
		while (theCurrentComponent < theComponentsCount) {
			
			final int i = Integer.valueOf(theComponents[theCurrentComponent]);
			if (i < 0x80) 
				theBuffer[theLength++] = (byte)i;//In case of < 2^7 then 1 byte
			else if (i < 0x4000) {//In case of < 2^14 then 2 bytes, top bit set on all but the last
				theBuffer[theLength++] = (byte)((i>>7) | 0x80);
				theBuffer[theLength++] = (byte)(i & 0x7F);
			} 
			else if (i < 0x200000) {//In case of < 2^21 then 3 bytes, top bit set on all but the last
				theBuffer[theLength++] = (byte)((i>>14) | 0x80);
				theBuffer[theLength++] = (byte)(((i>>7) & 0x7F) | 0x80);
				theBuffer[theLength++] = (byte)(i & 0x7F);
			} 
			else if (i < 0x10000000) {//In case of < 2^28 then 4 bytes, top bit set on all but the last
				theBuffer[theLength++] = (byte)((i>>21) | 0x80);
				theBuffer[theLength++] = (byte)(((i>>14) & 0x7F) | 0x80);
				theBuffer[theLength++] = (byte)(((i>>7) & 0x7F) | 0x80);
				theBuffer[theLength++] = (byte)(i & 0x7F);
			}
			else {//otherwise 5 bytes
				theBuffer[theLength++] = (byte)((i>>28) | 0x80);
				theBuffer[theLength++] = (byte)(((i>>21) & 0x7F) | 0x80);
				theBuffer[theLength++] = (byte)(((i>>14) & 0x7F) | 0x80);
				theBuffer[theLength++] = (byte)(((i>>7) & 0x7F) | 0x80);
				theBuffer[theLength++] = (byte)(i & 0x7F);
			}
			
			theCurrentComponent++;
		}

		encodeHeader(aType, (short)theLength);
		fSream.write(theBuffer, 0, theLength);
	}
	
	
	public void encodeNullValue(byte aType) throws IOException {
		
		encodeHeader(aType, (short)0);
	}


	public void encodeIntValue(int aValue, final byte aType) throws IOException {
		
		int theValueSize = 4;//Max of four bytes
		// Bytes are dropped from the top while the top nine bits are all equal, so the sign
		// survives; 127 encodes as 0x7F and 128 as 0x00 0x80.
		int theMask = 0x1FF<<23;//top 9 bits (inc. sign) 

		//Sign extend (top nine bits all zeros or ones), but leave at least one byte
		while (((aValue & theMask) == 0) || ((aValue & theMask) == theMask)) {
			if (theValueSize <= 1) 
				break;

			theValueSize--;
			aValue <<= 8;
		}

		encodeHeader(aType, (short)theValueSize);//Write the type and length first
		theMask = 0xFF << 24;//Mask off top byte and shift down to first byte
		
		int i = theValueSize;
		while (i-- > 0) {
			final byte b = (byte)((aValue & theMask) >> 24);
			fSream.write(b);
			aValue <<= 8;
		}
	}
	
	
	public void encodeString(String aString, byte aType) throws IOException {

		byte[] theData = null;
		if (aString != null) {
			try {
				theData = aString.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		appendData(theData, aType);
	}
}
