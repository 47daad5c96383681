/*
 * Builds the repeating address query for one host name, keyed by an id made from that name so that
 * the answer can find it.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.requests;

import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

/**
 * Asks for the IPv4 and IPv6 addresses of a host until it is answered or the timeout ends.
 */
public class MDNSHostAddressResolveRequest extends DNSRequest {

	public MDNSHostAddressResolveRequest(String aHostName, long aTimeout) {
		super(getRequestId(aHostName), aHostName, aTimeout);
	}

	/** The id of the request for a host, which its answer completes. */
	public static String getRequestId(String aHostName) {
		// Example: the host "printer.local" gives "A:printer.local"; the same id covers the AAAA
		// question too.
		return "A:" + aHostName;
	}

	@Override
	protected void addQuestions(DNSMessage aMessage) {
		// A and AAAA are asked together in one message, so either kind of answer can arrive.
		aMessage.addQuestion(getServiceName(), MDNSRecordType.TYPE_A, MDNSRecordClass.CLASS_IN, false);
		aMessage.addQuestion(getServiceName(), MDNSRecordType.TYPE_AAAA, MDNSRecordClass.CLASS_IN, false);
	}
}
