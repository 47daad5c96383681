/*
 * Lists the children of a folder and merges every later page into one DriveItemList. listItems
 * makes the first request and checks its status. If the body has a next link, fetchAllPages loops
 * through fetchPage, and each page supplies the relative path of the next one. All requests share
 * the same bearer-token headers.
 */
package com.hp.eprint.onedrive.client;

import com.hp.android.print.cloudproviders.onedrive.OneDriveException;
import com.hp.android.print.file.FileItem;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.Response2;
import com.hp.eprint.client.ServiceRequest;
import com.hp.eprint.onedrive.OneDriveConfig;
import com.hp.eprint.cloud.onedrive.client.request.ListItemsRequest;
import com.hp.eprint.cloud.onedrive.client.request.NextPageRequest;
import com.hp.eprint.onedrive.model.DriveItem;
import com.hp.eprint.onedrive.model.DriveItemList;
import com.hp.eprint.onedrive.model.ErrorCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileListClient extends ServiceRequest{
	
	String accessToken ;
	
	public FileListClient(AuthAccount account, String token) {
		super(account, new OneDriveConfig());
		accessToken=token;
	}

		/**
		 * Subsequent call for Pagination.
		 */
		private ArrayList<DriveItem> fetchAllPages(String path) throws IOException {
			// Collects the items of the page at path and of every page after it; a null or empty
			// path returns an empty list. A null page ends the loop and keeps the items gathered
			// so far.
			ArrayList<DriveItem> itemList = new ArrayList<DriveItem>();
			String nextPath = path;
			DriveItemList tempList;

			while ( nextPath!=null && !nextPath.isEmpty() ) {
				tempList = fetchPage(nextPath);
				// Cleared before the checks so the loop stops unless this page supplies a next
				// path; otherwise a failed page would request the same path again.
				nextPath = null;
				if(tempList != null){ // request successs
					itemList.addAll(tempList.getItems());	
					if(tempList.hasNextLink()){
						// getNextPath returns null when the link does not contain the base URL,
						// which also ends the loop.
						nextPath = tempList.getNextPath();
					}
				}	
			}
			return itemList;
				
		}

		/**
		 * Returns the parsed body of one page, or null when the connector gives no response; the
		 * status code is not examined here.
		 */
		private DriveItemList fetchPage(String nextPath) throws IOException {
			Response2 response = null;
			// get Sub Folder Item
			response = connector.executeAs(new NextPageRequest(nextPath),
					getHeaders(), DriveItemList.class);

			return response == null ? null : (DriveItemList) response.getBody();
		}



    /**
     * Lists the children of the selected item, following all pages.
     */
    public DriveItemList listItems(final FileItem selectedItem) throws OneDriveException, IOException {
        final Response2 response =
        		connector.executeAs(new ListItemsRequest(selectedItem), getHeaders(), DriveItemList.class);
        DriveItemList itemList = null;
        if (response != null) {
            // Any status other than 200 becomes an OneDriveException; a code not listed in
            // ErrorCode, such as 502, maps to UNKNOWN_ERROR.
            if (response.getStatusCode() != ErrorCode.OK.getCode()) {
                throw new OneDriveException(ErrorCode.fromCode(response.getStatusCode()));
            }
            itemList = (DriveItemList) response.getBody();            
            // check pagination
            if(itemList != null && itemList.hasNextLink()){ // get all the pages
				ArrayList<DriveItem> allUpdatedItems = fetchAllPages(itemList.getNextPath());
				if(allUpdatedItems != null && !allUpdatedItems.isEmpty()){
					ArrayList<DriveItem> tempList = itemList.getItems();
					// Appends the later pages to the first page's list in place; for example, 200
					// items on the first page and 50 on a second give 250.
					tempList.addAll(allUpdatedItems);
					itemList.setItems(tempList);	
				}					
				
			}
        }
        return itemList;
    }

    @Override
    protected Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "bearer " + accessToken);        
        return headers;
    }
	
	
	

}
