package com.hp.eprint.onedrive.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

/**
 * Gson model of one drive item. The file, image and folder facets are kept as raw maps, and only
 * whether they are present is tested. getPath rebuilds a path relative to the drive root from the
 * parent reference.
 */
public class DriveItem {
	
	@SerializedName("name")
	String name;
	
	@SerializedName("id")
	String id;
	
	
	@SerializedName("size")
	Double size;
	
	@SerializedName("file")
	LinkedTreeMap<Object, Object> file;

	@SerializedName("image")
	LinkedTreeMap<Object, Object> image;
	
	@SerializedName("folder")
	LinkedTreeMap<Object, Object> folder;
	
	 @SerializedName("parentReference")
	 LinkedTreeMap<String, String> parentReference;
	
	
	/**
	 * @return the size
	 */
	protected Double getSize() {
		return size;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * @return the size
	 */
	public Long getFileSize() {
		// Folders report 0, and a file of size 1536.6 rounds to 1537.
		return isFile() ? Math.round(size) : 0l;
	}
	
	public Boolean isFile(){
		// A "file" object that is missing or empty counts as not a file.
		return (file == null || file.isEmpty()) ? false : true ;
	}
	
	public Boolean isImage(){
		return (image == null || image.isEmpty()) ? false : true ;
	}
	
	/**
	 * @return the Complete Path
	 */
	public String getPath() {
		String path = "";
		if(parentReference != null && !parentReference.isEmpty() && parentReference.get("path") != null){
			String refPath = parentReference.get("path");
			// For example, "/drive/root:/Docs" gives "/Docs/name"; a path with nothing after the
			// marker gives "/name"; no parent path at all leaves "".
			String[] tokens = refPath.split("/drive/root:");
			if(tokens.length > 1){
				path = tokens[1]+"/" +name;
            } else {
            	path = "/"+name;
            }
		}
		return path;
	}
	
}
