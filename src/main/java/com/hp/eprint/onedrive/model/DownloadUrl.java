package com.hp.eprint.onedrive.model;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the single "url" string that Gson parses from a download URL response.
 */
public class DownloadUrl {
	
	@SerializedName("url")
	private String url;

	public String getUrl() {
		return url;
	}
	
	
}
