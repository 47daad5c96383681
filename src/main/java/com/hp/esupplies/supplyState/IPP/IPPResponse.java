package com.hp.esupplies.supplyState.IPP;

import java.io.IOException;
import java.util.LinkedList;

/**
 * <p>IPP response decoder according to rfc2910 protocol specifications</p>
 */
public final class IPPResponse
{

	/**
	 * <p>Parses IPP response: version, status code and attribute groups.
	 * Responses with unknown version markers are reported as unsupported.</p>
	 * @param aDecoder - decoder with initial state
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
    public IPPResponse(IPPDecoder aDecoder) throws IOException, UnsupportedOperationException
    {
		// decode version marker
		byte theMajorVersion = aDecoder.decodeByte();
		byte theMinorVersion = aDecoder.decodeByte();
		// Only versions 1 through 9 for both bytes are accepted; anything else aborts before
		// reading the status.
		if (theMajorVersion <= 0x00 || theMajorVersion >= 0x0A || theMinorVersion <= 0x00 || theMinorVersion >= 0x0A)
			throw new UnsupportedOperationException();
		
		// decode status code
		fStatusCode = aDecoder.decodeInt16();
		
		// decode request sequence number [ignoring]
		aDecoder.decodeInt32();
	
		// decode attribute groups one by one
		while (true)
		{
			// retrive group from message body
			IPPAttributeGroup theGroup = decodeGroup(aDecoder);
			// A null group means the end marker or an unknown tag was reached; fGroups stays null
			// if no group came before it.
			if (theGroup == null)
				// if null tim to stop parsing
				break;
			
			// create new group container when having some real data 
			if (fGroups == null)
				fGroups = new LinkedList<IPPAttributeGroup>();
			fGroups.add(theGroup);
			
			// if decoded group is a special operation one, it introduces a charset change of values
			if (IPPTag.kIPPOperationGroupDelimeterTag.equals(theGroup.getTag()))
			{
				// find charset marker inside response group
				final IPPValue theCharsetValue = theGroup.getAttributeValue("attributes-charset");
				final String theCharset = theCharsetValue != null ? theCharsetValue.getStringValue() : null;
				
				if (theCharset != null)
					// and let decoder adopt to that value
					aDecoder.applyNaturalCharset(theCharset);
			}
		}
    }

	/**
	 * <p>Retrieves status code of message</p>
	 * @return - status code as it is defined in rfc2911
	 */
	public final int getStatusCode()
	{
		return fStatusCode;
	}

	/**
	 * <p>Retrieves group having only operation attributes of the response message.</p>
	 * @return - instance of {@link IPPAttributeGroup} which describes result message
	 */
	public final IPPAttributeGroup getOperationGroup()
	{
		return getGroup(IPPTag.kIPPOperationGroupDelimeterTag);
	}
	
	/**
	 * <p>Retrieves group having only attributes for given printer.</p>
	 * @return - instance of {@link IPPAttributeGroup}
	 */
	public final IPPAttributeGroup getPrinterGroup()
	{
		return getGroup(IPPTag.kIPPPrinterGroupDelimeterTag);
	}
	

	//============================================================================
	// Internals.
	//----------------------------------------------------------------------------


	private IPPAttributeGroup getGroup(IPPTag aTag)
	{
		// Returns the first group with the tag, or null if none matches or no group was decoded.
		if (fGroups != null && aTag != null)
		{
			IPPAttributeGroup theGroup = null;
			for (IPPAttributeGroup theAttributeGroup : fGroups)
				if (aTag.equals(theAttributeGroup.getTag()))
				{
					theGroup = theAttributeGroup;
					break;
				}
			return theGroup;
		}
		return null;
	}
	
    private IPPAttributeGroup decodeGroup(IPPDecoder aDecoder) throws IOException, UnsupportedOperationException
	{
    	// The tag that ended the previous group is kept in fCurrentTag and starts the next one, so
    	// it is read from the stream only for the first group.
    	if (fCurrentTag == null)
    		fCurrentTag = IPPTag.fromValue(aDecoder.decodeByte());
    	
		// stop at unknown tag or at end of groups marker
		if (fCurrentTag != null && !fCurrentTag.equals(IPPTag.kIPPEndOfGroupsDelimeterTag))
		{
			// create next group from attributes block
			final IPPAttributeGroup theGroup = new IPPAttributeGroup(fCurrentTag, null);

			// prepare dynamic list of values collected with same
			String theCurrentName = null;
			LinkedList<IPPValue> theCurrentValues = new LinkedList<IPPValue>();
			
			while (true)
			{
				int theTagValue = aDecoder.decodeByte();
				fCurrentTag = IPPTag.fromValue(theTagValue);
				// Tags above the event-notification group tag are value tags; a lower tag ends
				// this group and is kept for the next call.
				if (fCurrentTag != null && fCurrentTag.Value > IPPTag.kIPPEventNotificationGroupDelimeterTag.Value)
				{
					final String theName = aDecoder.decodeASCIIString();
					final IPPValue theValue = IPPValue.decodeValue(aDecoder, fCurrentTag);
					
					// hold collection when specified attribute meet its completion
					if (theName != null && theName.length() != 0)
						{
							if (theCurrentName != null)
							{
								// while having some previous attribute value collected 
								// put property into group
								IPPAttribute theAttribute = new IPPAttribute(theCurrentName, theCurrentValues);
								theGroup.getAttributesCollection().add(theAttribute);
								// The attribute constructor copies arrays into a new list, so
								// clearing here only affects single values, which were already
								// taken out.
								theCurrentValues.clear();
							}

							theCurrentName = theName;
						}

					// add value deocoded to internal collection
					theCurrentValues.add(theValue);
					
					continue;
				}
				break;
			}
			
			// The last attribute is added here, since no following name triggered it inside the
			// loop.
			if (theCurrentName != null)
			{
				IPPAttribute theAttribute = new IPPAttribute(theCurrentName, theCurrentValues);
				theGroup.getAttributesCollection().add(theAttribute);
			}

			// formated group
			return theGroup;
		}
		
		return null;
	}
	

	//============================================================================
	// Internal instance section.
	//----------------------------------------------------------------------------

    LinkedList<IPPAttributeGroup> fGroups = null;
	private IPPTag fCurrentTag = null;
	private final int fStatusCode;

}
