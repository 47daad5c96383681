/*
 * Lists the items of the drive's root folder as RemoteDriveItem objects, using a bearer-token
 * request. A non-200 status is thrown as an OneDriveException. A null response, or a body without
 * an item array, gives an empty list.
 */
package com.hp.eprint.onedrive.client;

import com.hp.android.print.cloudproviders.onedrive.OneDriveException;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.Response2;
import com.hp.eprint.client.ServiceRequest;
import com.hp.eprint.onedrive.OneDriveConfig;
import com.hp.eprint.cloud.onedrive.client.request.RootFolderRequest;
import com.hp.eprint.onedrive.model.ErrorCode;
import com.hp.eprint.onedrive.model.FolderContents;
import com.hp.eprint.onedrive.model.RemoteDriveItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RootFolderClient extends ServiceRequest{
	
	String accessToken ;
	public RootFolderClient(AuthAccount account, String token) {
		super(account, new OneDriveConfig());
		accessToken=token;
	}

		/**
     * Lists the items of the root folder.
     */
    public List<RemoteDriveItem> listRootFolders() throws OneDriveException, IOException {
    	final Response2 response = connector.executeAs(new RootFolderRequest(),getHeaders(),
					FolderContents.class);
    	// Starts empty so that callers receive a list rather than null when no response arrives.
    	List<RemoteDriveItem> folderList = new ArrayList<RemoteDriveItem>();
        if (response != null) {
            if (response.getStatusCode() != ErrorCode.OK.getCode()) {
                // For example, status 401 maps to UNAUTHORIZED and 418 maps to UNKNOWN_ERROR.
                throw new OneDriveException(ErrorCode.fromCode(response.getStatusCode()));
            }
            FolderContents folders = (FolderContents) response.getBody(); 
            // Gson leaves items null when the JSON has no "value" array, so the check below
            // prevents addAll from getting null.
            ArrayList<RemoteDriveItem> childList = folders.getItems();
            if(childList!=null){
            	folderList.addAll(childList);                			
            }
        }
        return folderList;
    }

    @Override
    protected Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "bearer " + accessToken);        
        return headers;
    }
	

}
