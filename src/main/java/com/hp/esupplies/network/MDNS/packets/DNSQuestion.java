/*
 * Represents a DNS question, which carries only the name, type and class that DNSEntry holds, so
 * both constructors delegate and reading or writing follows the parent's wire layout exactly.
 */
package com.hp.esupplies.network.MDNS.packets;

import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

/**
 * Class to represent mDNS Question Records.
 */
public class DNSQuestion extends DNSEntry {

	/**
	 * Construct a DNSQuestion.
	 * @param aStream The DNSMessageInputStream containing the question record.
	 */
	public DNSQuestion(DNSMessageInputStream aStream) {
		// The stream must be positioned at the start of a question, whose name, type and class are
		// consumed from it.
		super(aStream);
	}

	/**
	 * Construct a DNSQuestion.
	 * 
	 * @param aName The name of the question record.
	 * @param aRecordType The question record type.
	 * @param aRecordClass The question record class.
	 * @param anUniqueFlag Is this a unique question or not.
	 */
	public DNSQuestion(String aName, MDNSRecordType aRecordType, MDNSRecordClass aRecordClass, boolean anUniqueFlag) {
		super(aName, aRecordType, aRecordClass, anUniqueFlag);
	}
}
