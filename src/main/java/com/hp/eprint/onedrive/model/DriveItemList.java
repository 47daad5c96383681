package com.hp.eprint.onedrive.model;

import com.google.gson.annotations.SerializedName;
import com.hp.eprint.onedrive.OneDriveConfig;

import java.util.ArrayList;

public class DriveItemList {
		
	@SerializedName("value")
	ArrayList<DriveItem> items = null;
	
	@SerializedName("@odata.nextLink")
	public String nextLink;

	public ArrayList<DriveItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<DriveItem> items) {
		this.items = items;
	}
	
	//Parse Next Path
	public String getNextPath(){
		// Removes the base URL from the next link, leaving the relative path
		String nextPath = null;
		if(hasNextLink()){
			// split takes a regular expression, so BASE_URL is matched as a pattern. When the link
			// starts with BASE_URL, the second token is the relative remainder; otherwise there is
			// one token and null is returned.
			String[] tokens = nextLink.split( OneDriveConfig.BASE_URL );
		    if(tokens.length > 1){
		    	nextPath = tokens[1];
		    }
		}
		return nextPath;
	}
	
	public Boolean hasNextLink(){
		return(nextLink != null && !nextLink.isEmpty()) ? true : false ;
	}
}
