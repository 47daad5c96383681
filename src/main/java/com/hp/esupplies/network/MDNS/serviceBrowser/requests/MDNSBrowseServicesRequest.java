/*
 * Builds the repeating browse query for printer service types. With no service name and a timeout
 * of 0, it keeps being sent at the capped interval until it is suspended or removed.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.requests;

import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

/**
 * Asks for the printing services on the link (IPP and raw port printers): a PTR query for each
 * service type. Its id is "Services", which the manager suspends and resumes; it never expires.
 */
public class MDNSBrowseServicesRequest extends DNSRequest {
	/**
	 * Fixed rather than derived from a name, so every instance has the same id.
	 */
	public static final String kREQUEST_ID = "Services";

	public MDNSBrowseServicesRequest() {
		super(kREQUEST_ID, null, 0);
	}

	@Override
	protected void addQuestions(DNSMessage aMessage) {
		// Both PTR questions go into one message each time the request is sent.
		aMessage.addQuestion(INetworkService.kIPP_TCP_SERVICE_TYPE, MDNSRecordType.TYPE_PTR, MDNSRecordClass.CLASS_IN, false);
		aMessage.addQuestion(INetworkService.kPDL_DATASTREAM_SERVICE_TYPE, MDNSRecordType.TYPE_PTR, MDNSRecordClass.CLASS_IN, false);
	}
}
