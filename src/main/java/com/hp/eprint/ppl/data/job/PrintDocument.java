/*
 * Wraps a local file named by a Uri's path, with an optional display name, and gives its name,
 * size, MIME type guess and an input stream.
 */
package com.hp.eprint.ppl.data.job;

import android.net.Uri;

import com.hp.android.print.utils.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class PrintDocument {
	private static final String logTag = PrintDocument.class.getName();

	private String displayName;
	private java.io.File file;

	public PrintDocument(Uri fileUri) {
		this(fileUri, null);
	}

	public PrintDocument(Uri fileUri, String displayName) {
		// The Uri must have a path, as a file Uri does; a null path makes the File constructor
		// throw NullPointerException.
		file = new java.io.File(fileUri.getPath());

		this.displayName = displayName;
	}

	public String getFileName() {
		return file.getName();
	}

	public long getLength() {
		// File.length gives 0 when the file does not exist.
		return file.length();
	}

	public FileInputStream openInputStream() {
		// Returns null after logging a warning when the file is missing. A returned stream belongs
		// to the caller, who must close it.
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Logger.warning(logTag, "File not found for PPL job document: ", e);
		}

		return fis;
	}

	public String getDisplayName() {
		return displayName;
	}

	public java.io.File getFile() {
		return file;
	}

	/**
	 * The MIME type that the file name's extension stands for, or null when it is not known.
	 */
	public String getMimeType() {
		return URLConnection.guessContentTypeFromName(file.getName());
	}

}
