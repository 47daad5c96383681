/*
 * Fetches the download URL of one item by id, sending a bearer token header through the connector
 * inherited from ServiceRequest, which is set to the API base URL. IO failures are logged and
 * returned as null instead of being thrown.
 */
package com.hp.eprint.onedrive.client;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.Response2;
import com.hp.eprint.client.ServiceRequest;
import com.hp.eprint.onedrive.OneDriveConfig;
import com.hp.eprint.cloud.onedrive.client.request.ContentUrlRequest;
import com.hp.eprint.onedrive.model.DownloadUrl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ContentUrlClient extends ServiceRequest{
	
	private String TAG = ContentUrlClient.class.getName();
	
	String accessToken ;
	public ContentUrlClient(AuthAccount account, String token) {
		super(account, new OneDriveConfig());
		accessToken=token;
	}

	
	/**
     * Requests the download URL of the item with the given id; null on failure.
     */
    public DownloadUrl getDownloadUrl(String id) {
    	// Stays null when executeAs throws, so the return below gives null both for an IO failure
    	// and for a missing response.
    	Response2 response = null;
		try {			
			response = connector.executeAs( new ContentUrlRequest(id),
					getHeaders(), 	DownloadUrl.class);
		
		} catch (IOException e) {
			Logger.warning(
					TAG,
					"IO Exception :: "
							+ e.getMessage());
		}		
       return response == null ? null : (DownloadUrl)response.getBody();       
    }
   
    @Override
    protected Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<String, String>();
        // The header map is rebuilt on each call, so the current accessToken field is what each
        // request carries.
        headers.put("Authorization", "bearer " + accessToken);        
        return headers;
    }
    
	

}
