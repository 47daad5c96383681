package com.hp.eprint.ledm.fetch;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.Response2;
import com.hp.eprint.ledm.data.DiscoveryTree;
import com.hp.eprint.ledm.fetch.request.DiscoveryTreeRequest;

import java.io.IOException;

/**
 * Encapsulates extracting 'DiscoveryTree' details.
 */
public class DiscoveryTreeFetcher extends LedmBaseFetcher {
	/** Provides the path for the 'ProductConfigDyn' details. */ 
	public static final String PRODUCT_CONFIG_DYN_PATH = "ledm:hpLedmProductConfigDyn";
	
	/** Provides the path to the 'ProductUsageDyn' details. */
	public static final String PRODUCT_USAGE_DYN_PATH = "ledm:hpLedmProductUsageDyn";

	/** Provides the path to the 'IoMgmt' details. */
	public static final String IO_MGMT_PATH = "ledm:hpLedmIoMgmt";
	
	/** Provides the path to the 'ConsumableConfigDyn' details. */
	public static final String CONSUMABLE_CONFIG_DYN_PATH = "ledm:hpLedmConsumableConfigDyn";
		
	/**
	 * Tag used for log lines written by this fetcher.
	 */
	private static String LOG_TAG = DiscoveryTreeFetcher.class.getName();
	
	public DiscoveryTreeFetcher(AuthAccount account) {
		super(account);
	}

	/**
	 * Extracts the DiscoveryTree details.
	 * 
	 * @return DiscoveryTree if successful otherwise return null.
	 */
	public DiscoveryTree fetchDiscoveryTree() {
		Response2<DiscoveryTree> response = null;
		try {
			// DiscoveryTreeRequest always asks for the fixed path, so this fetch takes no path
			// argument.
			response = connector.executeAs(new DiscoveryTreeRequest(), this.getHeaders(), DiscoveryTree.class);
		} catch (IOException e) {
			// Don't output an error message when the thread is interrupted.
			if (e.getMessage() != null &&
				e.getMessage().equals("thread interrupted"))
				response = null;
			else 
				Logger.error(LOG_TAG, "IO Exception :: " + e.getMessage());
		}
		
		// Null means the request failed, was interrupted, or returned no body; callers cannot tell
		// these apart.
		return (response == null ? null : response.getBody());
	}

}
