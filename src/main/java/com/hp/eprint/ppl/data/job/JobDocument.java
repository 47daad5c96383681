package com.hp.eprint.ppl.data.job;

import android.net.Uri;

import com.hp.android.print.utils.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * A print job document
 */
public class JobDocument {

    private static final String TAG = JobDocument.class.getName();

    /** Document file */
    private java.io.File mFile;

    /** The content Type */
    private String mContentType;

    /**
	 * Constructor
	 *
	 * @param uri The URI of document
	 */
    public JobDocument(final Uri uri) {
        this( uri, null );
    }

    /**
	 * Constructor
	 *
	 * @param uri The URI of document
	 * @param contentType The content type of document
	 */
    public JobDocument(final Uri uri, final String contentType) {
        // Only the URI path is kept, so this expects a file URI; scheme and authority are dropped.
        mFile = new java.io.File( uri.getPath() );
        mContentType = contentType;
    }

    /**
	 * Get document name
	 *
	 * @return The document name, including extension
	 */
    public String getName() {
        return mFile.getName();
    }

    /**
     * Get document size
     * 
     * @return The document size in bytes
     */
    public long getSize() {
        return mFile.length();
    }

    /**
     * Get input stream of document
     * 
     * @return The input stream, or null if the file was not found
     */
    public FileInputStream getStream() {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream( mFile );
        }
        catch (final FileNotFoundException fileNotFoundException) {
            Log.e( TAG, "File not found for PPL job document: ", fileNotFoundException );

        }
        return stream;
    }

    /**
	 * Get content type
	 *
	 * @return The document content type or null if not set
	 */
    public String getContentType() {
        return mContentType;
    }

}
