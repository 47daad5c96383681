package com.hp.eprint.ledm.fetch;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.Response2;
import com.hp.eprint.ledm.data.ProductUsageDyn;
import com.hp.eprint.ledm.fetch.request.PathRequest;

import java.io.IOException;

/**
 * Encapsulates extracting 'ProductUsageDyn' details.
 */
public class ProductUsageDynFetcher extends LedmBaseFetcher {
	private static String LOG_TAG = ProductUsageDynFetcher.class.getName();

	public ProductUsageDynFetcher(AuthAccount account) {
		super(account);
	}

	/**
	 * Extracts the 'ProductUsageDyn' details.
	 * 
	 * @param path - path to the 'ProductUsageDyn' details.
	 * @return ProductUsageDyn if successful otherwise returns null.
	 */
	public ProductUsageDyn fetchProductUsageDyn(String path) {
		Response2<ProductUsageDyn> response = null;
		
		try {
			// Unlike ProductConfigDynFetcher, nothing is cached here; every call goes to the
			// printer.
			response = connector.executeAs(new PathRequest(path), this.getHeaders(), ProductUsageDyn.class);
		} catch (IOException e) {
			// The error is logged and null is returned instead of the exception being rethrown.
			Logger.error(LOG_TAG, "IO Exception :: " + e.getMessage());
		}
		
		return (response == null ? null : response.getBody());
	}

}
