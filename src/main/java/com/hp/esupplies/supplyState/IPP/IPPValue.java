package com.hp.esupplies.supplyState.IPP;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

/**
 * <p>IPP data values inside body. 
 * Any value has one of predefined type tag and has appropriate content.</p>
 */
public abstract class IPPValue
{
	
	/**
	 * <p>Creates instance of charset value.</p>
	 * @param aCharSet - name of charset
	 * @return - instance of {@link IPPValue} object
	 */
	public static IPPValue newCharsetValue(String aCharSet)
	{
		return new IPPStringValue(aCharSet, IPPTag.kIPPValueCharsetTag);
	}

	/**
	 * <p>Creates instance of natural language identifier string value.</p>
	 * @param aLanguage - name of language
	 * @return - instance of {@link IPPValue} object
	 */
	public static IPPValue newNaturalLanguageValue(String aLanguage)
	{
		return new IPPStringValue(aLanguage, IPPTag.kIPPValueNaturalLanguageTag);
	}

	/**
	 * <p>Creates instance of uri address location string value.</p>
	 * @param anURI - identifier in form of URI
	 * @return - instance of {@link IPPValue} object
	 */
	public static IPPValue newURIValue(String anURI)
	{
		return new IPPStringValue(anURI, IPPTag.kIPPValueUriTag);
	}
	
	/**
	 * <p>Creates instance of string value which has no associated natural language intention.</p>
	 * @param aName - name string to encapsulate
	 * @return - instance of {@link IPPValue} object
	 */
	public static IPPValue newNameWithoutLanguageValue(String aName)
	{
		return new IPPStringValue(aName, IPPTag.kIPPValueNameWithoutLanguageTag);
	}

	/**
	 * <p>Creates instance of keyword value.</p>
	 * @param aKeyword - keyword string
	 * @return - instance of {@link IPPValue} object
	 */
	public static IPPValue newKeywordValue(String aKeyword)
	{
		return new IPPStringValue(aKeyword, IPPTag.kIPPValueKeywordTag);
	}

	/**
	 * <p>Creates instance of array of keyword values.</p>
	 * @param aKeywords - array of keyword strings
	 * @return - instance of {@link IPPValue} object
	 */
	public static IPPValue newKeywordArrayValue(String [] aKeywords)
	{
		LinkedList<IPPValue> theKeywords = new LinkedList<IPPValue>();
		
		// Each keyword becomes a separate value, in array order; a null keyword becomes an empty
		// string.
		for (String theKeyword : aKeywords)
			theKeywords.add(newKeywordValue(theKeyword));
		
		return new IPPArrayValue(theKeywords);
	}

	/**
	 * <p>Creates instance of array of IPP data values of one type.</p>
	 * @param aValues - collection of {@link IPPValue} objects
	 * @return - instance of {@link IPPValue} object
	 */
	public static IPPValue newArrayValue(Collection<? extends IPPValue> aValues)
	{
		// The values are copied, so the decoder may clear its own list afterwards without emptying
		// the array.
		LinkedList<IPPValue> theValues = new LinkedList<IPPValue>(aValues);
		return new IPPArrayValue(theValues);
	}
	

	/**
	 * <p>Decodes IPP data from {@link IPPDecoder} object in consumers stream and
	 * produces value object specified by value type tag</p>
	 * @param aDecoder - decoder instance
	 * @param aTag - data decoding policy
	 * @return - instance of {@link IPPValue} object
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public static IPPValue decodeValue(IPPDecoder aDecoder, IPPTag aTag) throws IOException, UnsupportedOperationException
	{
		// String tags are tried first, then number tags; a tag in neither set throws
		// UnsupportedOperationException.
		IPPValue theResult = null;
		
		if (IPPStringValue.isProperTag(aTag))
			theResult = new IPPStringValue(aDecoder, aTag);
		else if (IPPNumberValue.isProperTag(aTag))
			theResult = new IPPNumberValue(aDecoder, aTag);
		
		if (theResult == null)
			throw new UnsupportedOperationException();
		
		return theResult;
	}
	
	
	//============================================================================
	// Abstract methods definition.
	//----------------------------------------------------------------------------

	public abstract IPPTag getTag();
	
	public String getStringValue()
	{
		return null;
	}
	
	public Number getNumberValue()
	{
		return null;
	}

	public Collection<? extends IPPValue> getArrayValue()
	{
		return null;
	}

	/**
	 * Writes the value length and bytes only; the tag and name are written by the attribute or
	 * array.
	 */
	abstract void encodeContent(IPPEncoder anEncoder) throws IOException;

	
	//============================================================================
	// Common methods.
	//----------------------------------------------------------------------------

	/**
	 * <p>Converts current value to collection of strings. Embracing cases are considered.
	 * If receiver instance has its own string value it will be placed as first and only string in the list.
	 * Otherwise analysis of all internal elements realized in the same way.</p>
	 * @return - collection of string values represented by current value object.
	 */
	public Collection<String> getStringArray()
	{
		final LinkedList<String> theArray = new LinkedList<String>();
		
		// try to take unifed value
		String theValue = getStringValue();
		// A single string value gives a one-element list; otherwise the elements of an array are
		// used.
		if (theValue != null)
			theArray.add(theValue);
		else
		{
			// try to make array from embracing array value
			final Collection<? extends IPPValue> theValues = getArrayValue();
			if (theValues != null)
				for (IPPValue theIPPValue : theValues)
				{
					// Null elements and elements without a string value are skipped, so the result
					// may be shorter than the array or empty.
					theValue = theIPPValue != null ? theIPPValue.getStringValue() : null;
					if (theValue != null)
						theArray.add(theValue);
				}
		}
		
		return theArray;
	}
	
	/**
	 * <p>Converts current value to collection of numbers. Embracing cases are considered.
	 * If receiver instance has its own number value it will be placed as first and only number in the list.
	 * Otherwise analysis of all internal elements realized in the same way.</p>
	 * @return - collection of number values represented by current value object.
	 */
	public Collection<Number> getNumberArray()
	{
		final LinkedList<Number> theArray = new LinkedList<Number>();
		
		// try to take unifed value
		Number theValue = getNumberValue();
		// A string value that is not numeric throws here instead of being skipped.
		if (theValue != null)
			theArray.add(theValue);
		else
		{
			// try to make array from embracing array value
			final Collection<? extends IPPValue> theValues = getArrayValue();
			if (theValues != null)
				for (IPPValue theIPPValue : theValues)
				{
					// Elements without a number value are skipped, so positions may not match the
					// array.
					theValue = theIPPValue != null ? theIPPValue.getNumberValue() : null;
					if (theValue != null)
						theArray.add(theValue);
				}
		}
		
		return theArray;
	}
}
