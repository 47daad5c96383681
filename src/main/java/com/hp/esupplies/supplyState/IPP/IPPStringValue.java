/*
 * Holds text values, and the tag decides the charset. Tags in kASCIITags use US-ASCII, octetString
 * uses UTF-8, and nameWithoutLanguage uses the natural-language charset, which the decoder can
 * switch but the encoder keeps as UTF-8. The string constructor serves IPPValue's factory methods.
 * The decoder constructor serves IPPValue.decodeValue, which checks isProperTag here before it
 * tries number tags.
 */
package com.hp.esupplies.supplyState.IPP;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>IPP text value object which holds a string encoded according to its tag</p>
 */
class IPPStringValue extends IPPValue
{

	
	static boolean isProperTag(IPPTag aTag)
	{
		// A tag counts as a string tag if it falls in any of the three charset groups.
		return isASCIIEncoding(aTag) || isOctetStringEncoding(aTag) || isNaturalStringEncoding(aTag);
	}


	IPPStringValue(String aValue, IPPTag aTag)
	{
		// A null value is stored as the empty string, so encodeContent can call length() on it.
		fValue = aValue == null ? "" : aValue;
		fTag = aTag;
	}
	
	IPPStringValue(IPPDecoder aDecoder, IPPTag aTag) throws IOException
	{
		String theValue = "";
		// A tag outside all three groups reads nothing from the stream and keeps the empty string.
		if (isASCIIEncoding(aTag))
			theValue = aDecoder.decodeASCIIString();
		else if (isOctetStringEncoding(aTag))
			theValue = aDecoder.decodeOctetString();
		else if (isNaturalStringEncoding(aTag))
			theValue = aDecoder.decodeNaturalLanguageString();
		
		fValue = theValue;
		fTag = aTag;
	}

		
	//============================================================================
	// Abstract methods implementation.
	//----------------------------------------------------------------------------

	@Override
	public IPPTag getTag()
	{
		return fTag;
	}

	@Override
	public String getStringValue()
	{
		return fValue;
	}
	
	/**
	 * The text is parsed as a decimal int, so "42" gives 42. Text that is not an int makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	@Override
	public Number getNumberValue()
	{
		// hope that is useable without exceptions
		return Integer.valueOf(fValue);
	}

	@Override
	void encodeContent(IPPEncoder anEncoder) throws IOException
	{
		// encode string lenth, keyword zero length by default
		if (fValue.length() == 0 || isASCIIEncoding(fTag))
			anEncoder.encodeASCIIString(fValue);
		else if (isOctetStringEncoding(fTag))
			anEncoder.encodeOctetString(fValue);
		else if (isNaturalStringEncoding(fTag))
			anEncoder.encodeNaturalLanguageString(fValue);
	}	
	
	
	//============================================================================
	// Internals.
	//----------------------------------------------------------------------------

	private static boolean isASCIIEncoding(IPPTag aTag)
	{
		return kASCIITags.contains(aTag);
	}
	
	private static boolean isOctetStringEncoding(IPPTag aTag)
	{
		return aTag.equals(IPPTag.kIPPValueOctetStringTag);
	}
	
	private static boolean isNaturalStringEncoding(IPPTag aTag)
	{
		// Only nameWithoutLanguage goes through the natural-language charset.
		return aTag.equals(IPPTag.kIPPValueNameWithoutLanguageTag);
	}
	
	
	//============================================================================
	// Internal instance section.
	//----------------------------------------------------------------------------


	private final String fValue;
	private final IPPTag fTag;
	
	
	//============================================================================
	// List of known tags for ASCII string attributes encoding.
	//----------------------------------------------------------------------------
	
	private static final Set<IPPTag> kASCIITags = new HashSet<IPPTag>();
	
	static
	{
		// These six tags are all written and read as US-ASCII.
		kASCIITags.add(IPPTag.kIPPValueCharsetTag);
		kASCIITags.add(IPPTag.kIPPValueKeywordTag);
		kASCIITags.add(IPPTag.kIPPValueUriSchemeTag);
		kASCIITags.add(IPPTag.kIPPValueMimeMediaTypeTag);
		kASCIITags.add(IPPTag.kIPPValueNaturalLanguageTag);
		kASCIITags.add(IPPTag.kIPPValueUriTag);
	}
}
