/*
 * Holds integer, enum and boolean values as a Java Number. IPPValue.decodeValue picks this class
 * through isProperTag after string tags have been ruled out. Decoding takes the width from the
 * 16-bit length on the wire. Encoding takes the width from kTAGS_MAP by tag, so a decoded Byte
 * under an integer tag is still written as 4 bytes.
 */
package com.hp.esupplies.supplyState.IPP;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>IPP special kind of data container which covers integer, enumeration and boolean values.
 * Internally any value represents just a java number</p>
 */
class IPPNumberValue extends IPPValue
{

	static boolean isProperTag(IPPTag aTag)
	{
		return kTAGS_MAP.containsKey(aTag);
	}
	

	//============================================================================
	// Constructor.
	//----------------------------------------------------------------------------

	IPPNumberValue(IPPDecoder aDecoder, IPPTag aTag) throws IOException
	{
		fTag = aTag;
		final Number theValue;
		// The wire length alone chooses the width, whatever the tag. For example, length 1 with a
		// boolean tag reads one byte into a Byte.
		final int theSize = aDecoder.decodeInt16();
		switch (theSize)
		{
		case 4:
			theValue = Integer.valueOf(aDecoder.decodeInt32());
			break;
		case 2:
			theValue = Short.valueOf(aDecoder.decodeInt16());
			break;
		case 1:
			theValue = Byte.valueOf(aDecoder.decodeByte());
			break;
		// Any length other than 4, 2 or 1 throws, and the value's bytes are left unread in the
		// stream.
		default:	
			theValue = null;
			throw new UnsupportedOperationException();
		}
		fValue = theValue;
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
		// A boolean read as byte 1 yields "1".
		return fValue != null ? fValue.toString() : null;
	}
	
	@Override
	public Number getNumberValue()
	{
		return fValue;
	}

	@Override
	public void encodeContent(IPPEncoder anEncoder) throws IOException
	{
		// A tag missing from the map throws before anything is written.
		final Number theSizeValue = kTAGS_MAP.get(fTag);
		if (theSizeValue == null)
			throw new UnsupportedOperationException();
		
		// encode size of value
		final int theSize = theSizeValue.intValue();
		final int theValue = fValue.intValue();
		// The length prefix must come before the value bytes. For 1 byte, encodeByte keeps the low
		// 8 bits of the int.
		anEncoder.encodeInt16(theSize);
		
		switch (theSize)
		{
		case 4:
			anEncoder.encodeInt32(theValue);
			break;
		case 2:
			anEncoder.encodeInt16(theValue);
			break;
		case 1:
			anEncoder.encodeByte(theValue);
			break;
		default:	
			throw new UnsupportedOperationException();
		}
	}

	

	//============================================================================
	// Internal instance section.
	//----------------------------------------------------------------------------

	private final Number fValue;
	private final IPPTag fTag;
	
	
	//============================================================================
	// Internal map of number tags mapped to their encoded value size.
	//----------------------------------------------------------------------------
	
	private static final Map<IPPTag, Integer> kTAGS_MAP = new HashMap<IPPTag, Integer>();
	
	static
	{
		// Integers and enums take 4 bytes and booleans take 1. Only these three tags count as
		// numbers.
		kTAGS_MAP.put(IPPTag.kIPPValueIntegerTag, Integer.valueOf(4));
		kTAGS_MAP.put(IPPTag.kIPPValueEnumTag, Integer.valueOf(4));
		kTAGS_MAP.put(IPPTag.kIPPValueBooleanTag, Integer.valueOf(1));
	}
}
