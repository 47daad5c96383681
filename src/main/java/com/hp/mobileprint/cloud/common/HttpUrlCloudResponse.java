/*
 * Adapts an HttpURLConnection whose request has been sent to ICloudResponse. Status and body come
 * straight from the connection. close drains the unread body and disconnects.
 */
package com.hp.mobileprint.cloud.common;

import com.hp.mobileprint.common.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * {@link ICloudResponse} over an HttpURLConnection whose request has been sent; closing it drains
 * what is left of the reply and disconnects.
 */
public class HttpUrlCloudResponse implements ICloudResponse {

    private final HttpURLConnection connection;

    public HttpUrlCloudResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public int getStatusCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getReasonPhrase() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public InputStream getContentAsStream() throws IOException {
        // For a status of 400 or more, getInputStream would throw, so the error stream is used.
        return connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
    }

    @Override
    public void close() {
        try {
            // Reading the rest of the body lets HttpURLConnection reuse the underlying connection.
            StreamUtils.drainStream(getContentAsStream());
        } catch (IOException e) {
            // nothing left to read
        } finally {
            // Disconnect runs even if draining fails.
            connection.disconnect();
        }
    }
}
