/*
 * Builds the repeating TXT query for one service instance name, keyed by a prefixed id.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.requests;

import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

/**
 * Asks for the TXT record of one service instance until it is answered or the timeout ends.
 */
public class MDNSTXTRecordResolveRequest extends DNSRequest {

	public MDNSTXTRecordResolveRequest(String aServiceName, long aTimeout) {
		super(getRequestId(aServiceName), aServiceName, aTimeout);
	}

	/** The id of the request for a service, which its answer completes. */
	public static String getRequestId(String aServiceName) {
		// The "TXT:" prefix keeps this id apart from the SRV and address requests for the same
		// name, e.g. "TXT:Office._ipp._tcp.local".
		return "TXT:" + aServiceName;
	}

	@Override
	protected void addQuestions(DNSMessage aMessage) {
		aMessage.addQuestion(getServiceName(), MDNSRecordType.TYPE_TXT, MDNSRecordClass.CLASS_IN, false);
	}
}
