package com.hp.eprint.ledm.fetch;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.Response2;
import com.hp.eprint.ledm.data.ConsumableConfigDyn;
import com.hp.eprint.ledm.fetch.request.PathRequest;

import java.io.IOException;

/**
 * Encapsulates extracting or processing ConsumableConfigDyn details.
 */
public class ConsumableConfigDynFetcher extends LedmBaseFetcher {
	private static String LOG_TAG = ConsumableConfigDynFetcher.class.getName();

	public ConsumableConfigDynFetcher(AuthAccount account) {
		super(account);
	}

	/**
	 * Extracts the 'ConsumableConfigDyn' data for a specified path.
	 * 
	 * @param path - path to be processed.
	 * @return ConsumableConfigDyn if successful otherwise null
	 */
	public ConsumableConfigDyn fetchConsumableConfigDyn(String path) {
		// Stays null when executeAs throws, which turns the failure into a null return below.
		Response2<ConsumableConfigDyn> response = null;
		try {
			response = connector.executeAs(new PathRequest(path), this.getHeaders(), ConsumableConfigDyn.class);
		} catch (IOException e) {
			// The IO error is logged and swallowed, so callers must check for null instead of
			// catching an exception.
			Logger.error(LOG_TAG, "IO Exception :: " + e.getMessage());
		}
		
		// Returns null both when the request failed and when the response carried no body.
		return (response == null ? null : response.getBody());
	}
}
