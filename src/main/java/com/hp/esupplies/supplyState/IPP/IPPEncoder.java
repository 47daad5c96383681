/*
 * Writes IPP fields big-endian to a stream and mirrors IPPDecoder's layout. Strings are written as
 * a 16-bit byte count followed by the bytes, and a null string is written like an empty one, as a
 * zero length. Unlike the decoder, natural-language strings always use UTF-8 here.
 */
package com.hp.esupplies.supplyState.IPP;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>IPP protocol data encoder only built for IPP requests.</p>
 */
public class IPPEncoder
{
	
	//============================================================================
	// Constructor.
	//----------------------------------------------------------------------------

	public IPPEncoder(OutputStream aStream)
	{
		fStream = aStream;
	}


	//============================================================================
	// Value encoding methods.
	//----------------------------------------------------------------------------
	
	public final void encodeByte(int aValue) throws IOException
	{
		// OutputStream.write(int) keeps only the low 8 bits, so callers pass tag values and ints
		// without masking.
		fStream.write(aValue);
	}
	
	public final void encodeInt16(int aValue) throws IOException
	{
		// 0x0102 becomes 0x01 and then 0x02, because each write drops everything above the low
		// byte.
		fStream.write(aValue >> 8);
		fStream.write(aValue);
	}
	
	public final void encodeInt32(int aValue) throws IOException
	{
		// 256 becomes 00 00 01 00.
		fStream.write(aValue >> 24);
		fStream.write(aValue >> 16);
		fStream.write(aValue >> 8);
		fStream.write(aValue);
	}
	
	public final void encodeString(String aValue, String anEncoding) throws IOException
	{
		final byte [] theData;
		if (aValue != null)
			theData = aValue.getBytes(anEncoding);
		else
			theData = null;
		
		if (theData != null)
		{
			// The length counts encoded bytes, not characters. For example, "é" in UTF-8 is two
			// bytes.
			encodeInt16(theData.length);
			fStream.write(theData);
		}
		else
			encodeInt16(0);
	}

	//----------------------------------------------------------------------------
	
	public final void encodeASCIIString(String aValue) throws IOException
	{
		encodeString(aValue, "US-ASCII");
	}
	
	public final void encodeNaturalLanguageString(String aValue) throws IOException
	{
		encodeString(aValue, kNATURAL_LANGUAGE_ENCODING);
	}
	
	public final void encodeOctetString(String aValue) throws IOException
	{
		encodeString(aValue, "UTF-8");
	}

	

	//============================================================================
	// Internals.
	//----------------------------------------------------------------------------


	
	private final OutputStream fStream;
	
	
	/**
	 * This is fixed, and nothing here changes it.
	 */
	private static final String kNATURAL_LANGUAGE_ENCODING = "UTF-8";

}
