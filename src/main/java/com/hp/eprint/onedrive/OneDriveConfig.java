package com.hp.eprint.onedrive;

import com.hp.eprint.client.BaseHttpConnector;
import com.hp.eprint.utils.AppConfig;

/**
 * <b>Class Description :</b><br> 
 * This class is responsible to provide the end point URLs.<br>
 * <b>Environment:</b> Android<br>
 */

public class OneDriveConfig extends BaseHttpConnector {
	
	public static final String BASE_URL = AppConfig.getString("ONEDRIVE_API_URL");
	
	private static final String TOKEN_URL = AppConfig.getString("ONEDRIVE_TOKEN_URL");
	
	private Boolean useTokenUrl = false; // default case
	
	public OneDriveConfig() {
		super();
		useTokenUrl = false;
	}
	public OneDriveConfig(Boolean tokenClient) {
		super();
		useTokenUrl = tokenClient;
	}
	@Override
	protected String getBaseUrl() {
		// A token client sends every request to the login token endpoint; all other instances use
		// the API base, which DriveItemList also strips from paging links.
		return useTokenUrl 
				? TOKEN_URL
				: BASE_URL;
	}

}
