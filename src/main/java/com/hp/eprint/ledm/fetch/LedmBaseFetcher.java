/*
 * Gives fetchers a LedmConnector for the account's host and an empty request header map.
 */
package com.hp.eprint.ledm.fetch;

import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.ServiceRequest;
import com.hp.eprint.ledm.LedmConnector;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the basic behavior of Ledm Fetchers.
 */
public class LedmBaseFetcher extends ServiceRequest {
	
	public LedmBaseFetcher(AuthAccount account) {
		super(account, new LedmConnector(account.getHost()));
	}
	
	@Override
	protected Map<String, String> getHeaders() {
		// A new map is built on each call, so changes one caller makes never reach later requests.
		Map<String, String> headers  = new HashMap<String, String>();
		return headers ;
	}

}
