package com.hp.eprint.ledm.fetch;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.Response2;
import com.hp.eprint.ledm.data.Manifest;
import com.hp.eprint.ledm.fetch.request.PathRequest;

import java.io.IOException;

/**
 * Encapsulates extracting / processing a Manifest response element for a specified path response.
 */
public class ManifestFetcher extends LedmBaseFetcher {
	private static String LOG_TAG = ManifestFetcher.class.getName();
	
	public ManifestFetcher(AuthAccount account) {
		super(account);
	}

	/**
	 * Extracts the Manifest data for a specified path
	 * 
	 * @param path - path to be processed.
	 * @return Manifest if successful otherwise return null.
	 */
	public Manifest fetchManifest(String path) {
		Response2<Manifest> response = null;
		try {
			// The path is passed through unchanged to PathRequest; no check or normalisation
			// happens here.
			response = connector.executeAs(new PathRequest(path), this.getHeaders(), Manifest.class);
		} catch (IOException e) {
			// Failure is only logged; the method then returns null.
			Logger.error(LOG_TAG, "IO Exception :: " + e.getMessage());
		}
		
		// A null return covers both a failed request and an empty body.
		return (response == null ? null :response.getBody());
		
	}

}
