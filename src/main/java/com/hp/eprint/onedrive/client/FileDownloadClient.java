/*
 * Streams the content at a given URL into a named local file, reporting progress to the listener
 * and authorizing with a bearer token. Unlike the URL and token clients, IO failures go to the
 * caller here.
 */
package com.hp.eprint.onedrive.client;

import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.FileResponse;
import com.hp.eprint.client.ProgressListener;
import com.hp.eprint.client.ServiceRequest;
import com.hp.eprint.onedrive.OneDriveConfig;
import com.hp.eprint.cloud.onedrive.client.request.FileDownloadRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileDownloadClient extends ServiceRequest{
	
	String accessToken ;
	public FileDownloadClient(AuthAccount account, String token) {
		super(account, new OneDriveConfig());
		accessToken=token;
	}

	
	/**
     * Downloads the content at the given URL into the given file.
     */
    public FileResponse download(final String url, final String fileName, final ProgressListener progressListener) throws IOException {
    	// The URL is passed whole in the request, so it can be a full download link such as one
    	// returned by ContentUrlClient.
    	return connector.downloadToFile(new FileDownloadRequest(url), getHeaders(), false, fileName, progressListener);
    }

    @Override
    protected Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "bearer " + accessToken);        
        return headers;
    }
}
