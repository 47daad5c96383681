package com.hp.eprint.ledm.fetch.request;

import com.hp.eprint.client.Request;

/**
 * Manages the fetching of the details for a specified path
 */
public class PathRequest extends Request {
	/** Path where the response is to be retrieved. */
	private String path = null;
	
	/**
	 * Constructor.
	 * 
	 * @param path - path for which the request data is to be retrieved.
	 */
	public PathRequest(String path) {
		// Stored as given; null or relative values reach the connector unchanged.
		this.path = path;
	}
	
	@Override
	public String getPath() {
		return path;
	}

}
