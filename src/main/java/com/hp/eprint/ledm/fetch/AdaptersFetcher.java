package com.hp.eprint.ledm.fetch;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.Response2;
import com.hp.eprint.ledm.data.Adapters;
import com.hp.eprint.ledm.fetch.request.PathRequest;

import java.io.IOException;

/**
 * Encapsulates extracting a 'Adapters' response element from a specific path response.
 */
public class AdaptersFetcher extends LedmBaseFetcher {
	private static String LOG_TAG = AdaptersFetcher.class.getName();
	
	public AdaptersFetcher(AuthAccount account) {
		super(account);
	}

	/**
	 * Extracts the Adapters details for the specified path.
	 * 
	 * @param path - path to be processed.
	 * @return Adapters if successfull otherwise null
	 */
	public Adapters fetchAdapters(String path) {
		
		// Starts as null so that a failed request leaves nothing to unwrap; callers get null
		// rather than an exception.
		Response2<Adapters> response = null;
		try {
			response = connector.executeAs(new PathRequest(path), this.getHeaders(), Adapters.class);
		} catch (IOException e) {
			// Only IOException is caught here; the failure is logged and the method falls through
			// to return null.
			Logger.error(LOG_TAG, "IO Exception :: " + e.getMessage());
		}
		
		// A null body and a failed request look the same to the caller.
		return (response == null ? null : response.getBody());
	}

}
