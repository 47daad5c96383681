/*
 * Picasso hook that serves DROPBOX: preview URIs. It takes the URI's path, asks the shared
 * DropboxDataSource for a thumbnail stream, decodes that stream into a bitmap and closes it.
 */
package com.hp.android.print.cloudproviders.dropbox;

import android.graphics.BitmapFactory;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picasso request handler that loads Dropbox thumbnails for DROPBOX: URIs.
 */
public class DropboxThumbnailHandler extends RequestHandler {

    @Override
    public Result load(Request data, int networkPolicy) {

        DropboxDataSource dataSource = DropboxDataSource.getInstance();
        // The result stays null when no thumbnail stream could be opened.
        Result result = null;
        if (dataSource != null) {
            InputStream stream = dataSource.getThumbnailStream(data.uri.getPath());
            if (stream != null) {
                try {
                    result = new Result(BitmapFactory.decodeStream(stream), Picasso.LoadedFrom.NETWORK);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Matches the exact scheme set by DropboxDataSource.toFileItem. For example,
        // DROPBOX:/Trips/photo.jpg is accepted and its path /Trips/photo.jpg is what load
        // requests.
        return data.uri.getScheme().equals(DropboxDataSource.SCHEME);
    }
}
