package com.hp.eprint.ledm.fetch.request;

import com.hp.eprint.client.Request;

/**
 * Manages the fetching of the 'DiscoveryTree' details.
 */
public class DiscoveryTreeRequest extends Request {
	/**
	 * Returns the path to the 'DiscoveryTree' details.
	 * 
	 * @return path to the 'DiscoveryTree' details.
	 */
	@Override
	public String getPath() {
		// A fixed absolute path on the device; unlike PathRequest it is not supplied by the
		// caller.
		return "/DevMgmt/DiscoveryTree.xml";
	}
}
