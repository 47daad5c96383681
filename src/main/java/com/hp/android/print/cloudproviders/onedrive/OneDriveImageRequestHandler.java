/*
 * Lets Picasso load images for uris whose scheme is the OneDrive cloud name: it asks the
 * content-url client for a download url using the current provider token, opens that url and
 * decodes the stream into a bitmap. With no OneDriveDataSource instance, load returns null.
 */
package com.hp.android.print.cloudproviders.onedrive;

import android.graphics.BitmapFactory;

import com.hp.eprint.onedrive.client.ContentUrlClient;
import com.hp.eprint.onedrive.model.DownloadUrl;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class OneDriveImageRequestHandler extends RequestHandler {
    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri.getScheme().equals(OneDriveDataSource.CLOUD_NAME);
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        Result result = null;

        OneDriveDataSource dataSource = OneDriveDataSource.getInstance();
        if(dataSource != null) {
            ContentUrlClient contentUrlClient = new ContentUrlClient(null, dataSource.getProvider().getToken());
            // The substring drops the scheme and the colon after it, so only the rest of the uri
            // is resolved into a download url.
            DownloadUrl downloadUrl = contentUrlClient.getDownloadUrl(data.uri.toString().substring(OneDriveDataSource.CLOUD_NAME.length() + 1));
            URL url = new URL(downloadUrl.getUrl());
            InputStream inStream = url.openStream();
            try {
                result = new Result(BitmapFactory.decodeStream(inStream), Picasso.LoadedFrom.NETWORK);
            } finally {
                // Runs in finally, so the stream is closed even when decoding throws.
                inStream.close();
            }
        }
        return result;
    }
}
