/*
 * Holds the content element of a job reply as read by Simple XML: an optional message and the file
 * elements listed directly under it.
 */
package com.hp.eprint.ppl.data.job;

import java.io.Serializable;
import java.util.Vector;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * What a job holds: the files sent with it (each with its status) and a message for the user.
 */
@Root(name = "content", strict = false)
public class Content implements Serializable {

	@Element(required = false)
	private String message;

	/**
	 * inline = true puts each file element straight under content with no wrapper; when none
	 * appear the field stays null, so JobData checks it before iterating.
	 */
	@ElementList(inline = true, entry = "file", required = false)
	private Vector<File> files;

	public String getMessage() {
		return message;
	}

	public Vector<File> getFiles() {
		return files;
	}

	public void setFiles(Vector<File> files) {
		this.files = files;
	}
}
