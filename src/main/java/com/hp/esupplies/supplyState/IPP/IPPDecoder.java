/*
 * Reads the big-endian fields of an IPP message from a stream: bytes, 16- and 32-bit integers, and
 * strings that start with a 16-bit byte length. The string readers differ only in the charset they
 * use. Natural-language strings use a charset that starts as UTF-8. IPPResponse switches it
 * through applyNaturalCharset after it decodes an operation group that carries attributes-charset,
 * so the groups after it use the new charset.
 */
package com.hp.esupplies.supplyState.IPP;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * <p>IPP data attributes decoder for rfc2910 protocol</p>
 */
public class IPPDecoder
{

	//============================================================================
	// Constructor.
	//----------------------------------------------------------------------------

	public IPPDecoder(InputStream aStream)
	{
		fStream = aStream;
	}
	

	//============================================================================
	// Other internals usage.
	//----------------------------------------------------------------------------

	public void applyNaturalCharset(String aCharset)
	{
		// A case-insensitive match with the current name leaves it unchanged, so "utf-8" keeps
		// "UTF-8".
		if (aCharset != null)
			if (!aCharset.equalsIgnoreCase(fNaturalLanguageEncoding))
			{
				// Locale.US keeps the upper-casing independent of the default locale.
				String theCharSet = aCharset.toUpperCase(Locale.US);
				if (Charset.forName(theCharSet) != null)
					fNaturalLanguageEncoding = theCharSet;
			}
	}

	
	//============================================================================
	// Value decoding.
	//----------------------------------------------------------------------------

	public final byte decodeByte() throws IOException
	{
		return (byte)fStream.read();
	}
	
	public final short decodeInt16() throws IOException
	{
		// Java evaluates the left read first, so the high byte comes first: 0x01, 0x02 gives
		// 0x0102 = 258.
		return (short)((fStream.read() << 8) | fStream.read());
	}
	
	public final int decodeInt32() throws IOException
	{
		// Bytes 00 00 01 00 give 256.
		return (fStream.read() << 24) | (fStream.read() << 16) | (fStream.read() << 8) | fStream.read();
	}
	
	public final String decodeString(String aStringEncoding) throws IOException
	{
		int theLength = decodeInt16();
		final String theString;
		if (theLength == 0)
			theString = "";
		else
		{
			byte [] theBuffer = new byte[theLength];
			// A single read may return fewer bytes than asked for, so reading repeats until the
			// buffer is full or the stream ends.
			int theRead = 0;
			// A short read still fills the rest of the buffer. If the stream ends first, the
			// remaining bytes stay zero.
			while (theRead < theLength)
			{
				int theCount = fStream.read(theBuffer, theRead, theLength - theRead);
				if (theCount < 0)
					break;
				theRead += theCount;
			}
			// A charset name that is not supported makes this constructor throw
			// UnsupportedEncodingException, which is an IOException.
			theString = new String(theBuffer, aStringEncoding);
		}
		return theString;
	}

	//----------------------------------------------------------------------------
	
	public final String decodeASCIIString() throws IOException
	{
		return decodeString("US-ASCII");
	}
	
	public final String decodeNaturalLanguageString() throws IOException
	{
		return decodeString(fNaturalLanguageEncoding);
	}

	public final String decodeOctetString() throws IOException
	{
		return decodeString("UTF-8");
	}
	
	
	//============================================================================
	// Internal instance section.
	//----------------------------------------------------------------------------
	
	
	private final InputStream fStream;
	
	/**
	 * This stays UTF-8 until applyNaturalCharset accepts another charset.
	 */
	private String fNaturalLanguageEncoding = "UTF-8";

}
