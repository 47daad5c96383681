/*
 * Maps a CloudProviderType to its concrete CloudAccount class, either fresh or built from a
 * credentials map.
 */
package com.hp.android.print.cloudproviders;

import com.hp.android.print.cloudproviders.dropbox.DropboxAccount;
import com.hp.android.print.cloudproviders.facebook.FacebookCloudAccount;
import com.hp.android.print.cloudproviders.googledrive.GoogleDriveAccount;
import com.hp.android.print.cloudproviders.onedrive.OneDriveAccount;

import java.util.Map;

public class CloudProviderFactory {

	/**
	 * Returns the account only if it has credentials and is configured, otherwise null. Types with
	 * no branch here also give null.
	 */
	public static CloudAccount createProvider(CloudProviderType type) {
		CloudAccount provider = null;
		if (type == CloudProviderType.DROPBOX) {
			provider = new DropboxAccount();
		} else if (type == CloudProviderType.ONEDRIVE) {
			provider = new OneDriveAccount();
		} else if (type == CloudProviderType.FACEBOOK) {
			provider = new FacebookCloudAccount();
		}else if(type == CloudProviderType.GOOGLE_DRIVE){
			provider = new GoogleDriveAccount();
		}

		return provider != null && provider.hasCredentials()
				&& provider.isConfigured() ? provider : null;
	}
	
	/**
	 * Only Dropbox and OneDrive can be built from a map; other types give null. No credentials or
	 * configuration check is made here.
	 */
	public static CloudAccount createProviderFromMap(CloudProviderType type, Map<String, Object> credentialsMap){
		CloudAccount provider = null;
		if (type == CloudProviderType.DROPBOX) {
			provider = new DropboxAccount(credentialsMap);
		} else if(type == CloudProviderType.ONEDRIVE){
			provider = new OneDriveAccount(credentialsMap);
		}
		
		return provider;
	}
}
