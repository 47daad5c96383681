package com.hp.esupplies.supplyState.IPP;

import java.io.IOException;

/**
 * <p>IPP request data structure for rfc2910 protocol</p>
 */
public final class IPPRequest
{

	/**
	 * Supported list of request method identifiers.
	 */
	public enum OperationId
	{
		kIPPOperationGetPrinterAttributes(0x000B)
		;
		
		public final int Value;
		
		private OperationId(int aValue)
		{
			Value = aValue;
		}
	}

	//============================================================================
	// Easy to take certain specialized requests.
	//----------------------------------------------------------------------------
	
	/**
	 * <p>Creates supply data request. A set of standard supplie values will be requested
	 * for printer specified by given printer uri</p>
	 * @param aPrinterURI - printer uri to request
	 * @param aUserName - user name on request source machine
	 * @param aLanguage - user locale language
	 * @return - instance of {@link IPPRequest} object
	 */
	public static IPPRequest newSuppliesDataRequest(String aPrinterURI, String aUserName, String aLanguage)
	{
		// The request always asks for the printer attributes operation; the supply attribute names
		// go in as one keyword array so only these values come back.
		IPPRequest theRequest = new IPPRequest(OperationId.kIPPOperationGetPrinterAttributes, aPrinterURI, aUserName, aLanguage);
		// fill request with needed attributes to obtain only existing paramwter names
		IPPAttribute theRequestAttribute = new IPPAttribute(kIPP_REQUESTED_ATTRIBUTES_NAME, IPPValue.newKeywordArrayValue(kSUPPLIES_IPP_ATTRIBUTES));
		// The requested list is added after the four constructor attributes, since the operation
		// group keeps insertion order.
		theRequest.fOperationGroup.getAttributesCollection().add(theRequestAttribute);
		
		return theRequest;
	}

	
	//============================================================================
	// Public methods.
	//----------------------------------------------------------------------------

	public final void encodeContent(IPPEncoder anEncoder) throws IOException
	{
		// encode request header data
		anEncoder.encodeByte(1);			// major version
		anEncoder.encodeByte(1);			// minor version
		
		// The operation id is written as an int16 right after the two version bytes.
		anEncoder.encodeInt16(fOperationId.Value);
		// request id
		anEncoder.encodeInt32(1);			
		
		// encode operation group
		fOperationGroup.encodeContent(anEncoder);
		
		// mark end of groups delimiter
		anEncoder.encodeByte(kIPP_END_OF_GROUPS_DELIMITER);
	}
	
	
	//============================================================================
	// Employee for class factory method.
	//----------------------------------------------------------------------------

	private IPPRequest(OperationId anOperationId, String aPrinterURI, String aUserName, String aLanguage)
	{
		fOperationId = anOperationId;
		
		// default user name if non specified
		final String theUserName;
		// A null user name or language falls back to a default; a null printer URI is not replaced
		// and is written as an empty string.
		if (aUserName != null)
			theUserName = aUserName;
		else
			theUserName = "eSupplies";
		// default USA language if non specified
		final String theLanguage;
		if (aLanguage != null)
			theLanguage = aLanguage;
		else
			theLanguage = "en_US";
		
		// prepare operation group all request are attached with that group
		IPPAttribute theCharserAttribute = new IPPAttribute(kIPP_CHARSET_ATTRIBUTE_NAME, IPPValue.newCharsetValue("utf-8"));
		// Charset, then natural language, then printer URI, then user name: the group is a
		// LinkedList, so this order is the order on the wire.
		fOperationGroup.getAttributesCollection().add(theCharserAttribute);
		// natural language of the request
		IPPAttribute theLanguageAttribute = new IPPAttribute(kIPP_LANGUAGE_ATTRIBUTE_NAME, IPPValue.newNaturalLanguageValue(theLanguage));
		fOperationGroup.getAttributesCollection().add(theLanguageAttribute);
		// actual referred printer
		IPPAttribute theURIAttribute = new IPPAttribute(kIPP_PRINTER_URI_ATTRIBUTE_NAME, IPPValue.newURIValue(aPrinterURI));
		fOperationGroup.getAttributesCollection().add(theURIAttribute);
		// requesting user name
		IPPAttribute theUserNameAttribute = new IPPAttribute(kIPP_USER_ATTRIBUTE_NAME, IPPValue.newNameWithoutLanguageValue(theUserName));
		fOperationGroup.getAttributesCollection().add(theUserNameAttribute);
	}
	
	
	//============================================================================
	// Internal instance section.
	//----------------------------------------------------------------------------

	private final IPPAttributeGroup fOperationGroup = new IPPAttributeGroup(IPPTag.kIPPOperationGroupDelimeterTag, null);
	private final OperationId fOperationId;
	
	
	//============================================================================
	// Internal constants.
	//----------------------------------------------------------------------------

	// operation attribute names
	private static final String kIPP_CHARSET_ATTRIBUTE_NAME = "attributes-charset";		// string (ASCII encoded)
	private static final String kIPP_LANGUAGE_ATTRIBUTE_NAME = "attributes-natural-language"; // string (ASCII encoded)
	private static final String kIPP_PRINTER_URI_ATTRIBUTE_NAME = "printer-uri";		// uri value
	private static final String kIPP_USER_ATTRIBUTE_NAME = "requesting-user-name";		// string (without encoding)
	private static final String kIPP_REQUESTED_ATTRIBUTES_NAME = "requested-attributes";	// keywords array (ASCII encoded)

	// standard markers which goes with rfc2910
	private static final int kIPP_END_OF_GROUPS_DELIMITER = 0x03;
	
	// standard supply attributes represented by marker-xxx values
	private static final String [] kSUPPLIES_IPP_ATTRIBUTES = new String [] { 
			"marker-colors", 
			"marker-high-levels", 
			"marker-levels", 
			"marker-low-levels",
			"marker-names", 
			"marker-types" 
		};
	

}
