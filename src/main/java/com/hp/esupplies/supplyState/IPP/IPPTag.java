/*
 * Names the IPP tag bytes and maps a wire byte back to its tag by a linear search over the
 * constants.
 */
package com.hp.esupplies.supplyState.IPP;

/**
 * IPP delimiter and value tags (RFC 8010, 3.5) that the supplies request and response use.
 * {@link #Value} is the byte on the wire.
 */
public enum IPPTag
{
	/**
	 * Delimiter tags, all below 0x10, open an attribute group or, for 0x03, end the groups.
	 */
	kIPPOperationGroupDelimeterTag(0x01),
	kIPPEndOfGroupsDelimeterTag(0x03),
	kIPPPrinterGroupDelimeterTag(0x04),
	kIPPEventNotificationGroupDelimeterTag(0x07),
	kIPPValueUnsupportedTag(0x10),
	kIPPValueIntegerTag(0x21),
	kIPPValueBooleanTag(0x22),
	kIPPValueEnumTag(0x23),
	kIPPValueOctetStringTag(0x30),
	kIPPValueNameWithoutLanguageTag(0x42),
	kIPPValueKeywordTag(0x44),
	kIPPValueUriTag(0x45),
	kIPPValueUriSchemeTag(0x46),
	kIPPValueCharsetTag(0x47),
	kIPPValueNaturalLanguageTag(0x48),
	kIPPValueMimeMediaTypeTag(0x49);

	public final int Value;

	IPPTag(int aValue)
	{
		Value = aValue;
	}

	/** The tag of a wire byte, or null for a tag not listed here. */
	public static IPPTag fromValue(int aValue)
	{
		for (IPPTag theTag : values())
		{
			if (theTag.Value == aValue)
				return theTag;
		}
		// A null result means the byte is a tag not listed here, so callers must test for null
		// before reading Value.
		return null;
	}
}
