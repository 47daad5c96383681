package com.hp.esupplies.supplyState.IPP;

import java.io.IOException;
import java.util.Collection;

/**
 * <p>IPP data block attribute acting as a container for in-block data.
 * It consists of three parts: name, tag, and value. 
 * Name part is ASCII encoded string. 
 * Tag and value part is represented by {@link IPPValue} object.
 * Any attribute can be collection only if several attributes have the same name
 * and preserved order from input.</p> 
 */
final class IPPAttribute
{

	/**
	 * <p>Gets attribute name</p>
	 * @return - attribute name string
	 */
	public final String getName()
	{
		return fName;
	}

	/**
	 * <p>Gets attribute value</p>
	 * @return - attribute value
	 */
    public IPPValue getValue()
    {
        return fValue;
    }

	
	//============================================================================
	// Constructor.
	//----------------------------------------------------------------------------

	IPPAttribute(String aName, IPPValue aValue)
	{
		fName = aName;
		fValue = aValue;
	}
	
	/**
	 * A single decoded value is stored unwrapped, so callers get its own string or number value
	 * instead of an array of one.
	 */
	IPPAttribute(String aName, Collection<? extends IPPValue> aValues)
	{
		fName = aName;
		
		// special treatment for collections sized 1
		if (aValues.size() == 1)
			fValue = aValues.iterator().next();
		else
			fValue = IPPValue.newArrayValue(aValues);
	}
	
		
	//============================================================================
	// Public methods.
	//----------------------------------------------------------------------------
	
	final void encodeContent(IPPEncoder anEncoder) throws IOException
	{
		// encode value tag and orign name [always at the begin]
		anEncoder.encodeByte(fValue.getTag().Value);
		// The name comes after the value tag and before the value; an array's later values then
		// repeat only tag and an empty name.
		anEncoder.encodeASCIIString(fName);
		// value itself
		fValue.encodeContent(anEncoder);
	}


	//============================================================================
	// Internal instance section.
	//----------------------------------------------------------------------------

		private final String fName;
		private final IPPValue fValue;
	}
