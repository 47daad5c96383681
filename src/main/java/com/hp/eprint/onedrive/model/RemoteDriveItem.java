package com.hp.eprint.onedrive.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class RemoteDriveItem extends DriveItem{
	
	
	@SerializedName("remoteItem")
	DriveItem remoteItem;
	
	@SerializedName("lastModifiedDateTime")
	Date lastModified;
	
	
	
	@Override
	public Long getFileSize(){
		// Size comes from the remote item, not this one; this item's own size when there is no remote item.
		return (remoteItem != null) ? Long.valueOf(remoteItem.getSize().longValue()) : super.getFileSize();
	}
	
	
	public String getRemoteId(){
		// Assumes a remote item is present.
		return remoteItem.getId();
	}	
	public Date getLastModified(){
		return lastModified;
		
	}
	
}
