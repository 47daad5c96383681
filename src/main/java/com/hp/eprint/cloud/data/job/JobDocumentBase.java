/*
 * Base for job documents that wrap a local file: it derives the upload file, its name and its
 * extension, while subclasses supply the data sink URL and the document name. The Uri constructor
 * uses only the URI's path, so the file is whatever that path names on the device.
 */
package com.hp.eprint.cloud.data.job;

import android.net.Uri;

import com.hp.android.print.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

abstract class JobDocumentBase {
	private static final String TAG = JobDocumentBase.class.getName();

	protected File mFile;

	public JobDocumentBase() {
	}

	public JobDocumentBase(Uri fileUri) {
		mFile = new File(fileUri.getPath());
	}

	protected abstract String getDataSinkUrl();

	public File getFile() {
		return mFile;
	}

	
	private static final String JPG = "jpg";
	private static final String PNG = "png";
	
	public void setFile(File file) {
		this.mFile = file;
	}
	
	/**
	 * Returns null when there is no file or it does not exist; read and memory errors are logged
	 * instead of thrown, and the stream is closed in finally in every case.
	 */
	public byte[] getFileBinaryData() {
		if ((mFile == null) || (! mFile.exists())) {
			return null;
		}

		System.gc();
		byte[] bytes = null;
		FileInputStream fileInputStream=null;

	    try {
	    	bytes = new byte[(int) mFile.length()];

	        //convert file into array of bytes
	    	fileInputStream = new FileInputStream(mFile);
	    	fileInputStream.read(bytes);
	    } catch (OutOfMemoryError error) {
	    	Logger.verbose(TAG, "Fatal error - out of memory reading job document content: ", error);
	    } catch (Exception ex){
	    	Logger.warning(TAG, "Error reading job document content: ", ex);
	    } finally {
	    	if (fileInputStream != null) {
		    	try {
					fileInputStream.close();
				} catch (IOException e) {
				}
	    	}	
	    }
	    
		return bytes;
	}

	/**
	 * The extension is the text after the last period, lowercased, with png reported as jpg:
	 * "Photo.PNG" gives "jpg" and "a.tar.pdf" gives "pdf", while "notes" and "notes." give null.
	 */
	protected String getFileExtension() {
		String extension = null;
		if (mFile != null) {
			int pos = mFile.getName().lastIndexOf(".");
			if ((pos != -1) && (pos != (mFile.getName().length() - 1))) {
				// don't include the period in the extension
				extension = mFile.getName().substring(pos + 1).toLowerCase(Locale.getDefault());
				if (extension.equals(PNG)) {
					extension = JPG;
				}
			}
		}
		return extension;
	}
	
	protected String getFileName() {
		// strip non-ASCII characters from the file name
		String name = (mFile == null) ? null : mFile.getName();
		// Removes every non-ASCII character, so "café.pdf" becomes "caf.pdf".
		return name == null ? null : name.replaceAll("[^\\p{ASCII}]", "");
	}
	
	protected abstract String getName();
}
