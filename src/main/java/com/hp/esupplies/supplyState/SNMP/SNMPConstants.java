/*
 * Byte values for ASN.1 BER identifier octets as used by SNMP: the class and constructed bits,
 * universal tag numbers, and the high bit that marks a long-form length.
 */
package com.hp.esupplies.supplyState.SNMP;

public final class SNMPConstants {

	
	public static final byte kGBSNMPTypeConstructor = (byte)0x20;

	public static final byte kGBSNMPTypePrimitive = (byte)0x00;
	
	/**
	 * Mask of the five tag-number bits. When all five are set, the tag number continues in later
	 * bytes, a form that `SNMPDecoder.decodeHeader` rejects.
	 */
	public static final byte kGBSNMPTypeExtensionID = (byte)0x1f;

	public static final byte kGBSNMPTypeInteger = (byte)0x02;

	public static final byte kGBSNMPTypeOctetString = (byte)0x04;
	
	public static final byte kGBSNMPTypeNull = (byte)0x05;
	
	public static final byte kGBSNMPTypeObjectID = (byte)0x06;

	public static final byte kGBSNMPTypeSequence = (byte)0x10;


	public static final byte kGBSNMPTypeContext = (byte)0x80;

	public static final byte kGBSNMPTypeBoolean = (byte)0x01;
	
	public static final byte kGBSNMPTypeBitString = (byte)0x03;
	
	public static final byte kGBSNMPTypeSet = (byte)0x11;

	static final byte kGBSNMPLongLength = (byte)0x80;
}
