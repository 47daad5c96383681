package com.hp.eprint.onedrive.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model for a root folder listing; items stays null when the response has no "value" array.
 */
public class FolderContents {
	
	@SerializedName("value")
	ArrayList<RemoteDriveItem> items = null;
	
	public ArrayList<RemoteDriveItem> getItems() {
		return items;
	}

}
