package com.hp.eprint.ledm.fetch;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.Response2;
import com.hp.eprint.ledm.data.ProductConfigDyn;
import com.hp.eprint.ledm.fetch.request.PathRequest;

import java.io.IOException;

/**
 * Encapsulates extracting ProductConfigDyn details.
 */
public class ProductConfigDynFetcher extends LedmBaseFetcher {
	private static String LOG_TAG = ProductConfigDynFetcher.class.getName();
	/**
	 * Filled only by the first successful fetch; failures leave it null and the next call tries
	 * again.
	 */
	Response2<ProductConfigDyn> cachedResult;
	
	public ProductConfigDynFetcher(AuthAccount account) {
		super(account);
	}

	/**
	 * Extracts the 'ProductConfigDyn' information 
	 * 
	 * @param path - path to be processed.
	 * @return ProductConfigDyn object if extraction is successful otherwise null.
	 */
	public ProductConfigDyn fetchProductConfigDyn(String path) {
		
		// Once a response is cached, later calls return it even if a different path is passed, so
		// one instance serves one path.
		if (cachedResult == null) {
			try {
				cachedResult = connector.executeAs(
						new PathRequest(path), this.getHeaders(), ProductConfigDyn.class);
			} catch (IOException e) {
				Logger.error(LOG_TAG, "IO Exception :: " + e.getMessage());
			}
		}
		
		// Returns the cached body, or null if the fetch has never succeeded.
		return (cachedResult == null ? null : cachedResult.getBody());
	}

}
