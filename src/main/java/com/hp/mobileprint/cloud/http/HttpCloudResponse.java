/*
 * Wraps one HttpURLConnection as a CloudResponse. The connection stays live until close, which
 * drains a successful body, disconnects and clears the field. After that, status reads throw, and
 * message and stream reads return null.
 */
package com.hp.mobileprint.cloud.http;

import android.util.Log;

import com.hp.mobileprint.common.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpCloudResponse implements CloudResponse {

    private static final String TAG = HttpCloudResponse.class.getSimpleName();

    HttpURLConnection connection;

    public HttpCloudResponse(final HttpURLConnection c) {
        connection = c;
    }

    @Override
    public int getStatusCode() throws IOException {
        if (connection == null) throw new IOException("Connection is null, no Status. Did you already close the HttpUrlCloudResponse?");
        return connection.getResponseCode();
    }

    @Override
    public String getMessage() {
        String message = null;
        if (connection != null) {
            try {
                message = connection.getResponseMessage();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    @Override
    public InputStream getStream() {
        // Returns null when the body cannot be opened, which HttpURLConnection does for error
        // statuses; in that case the error stream is drained first.
        InputStream in = null;
        if (connection != null) {
            try {
                in = connection.getInputStream();
            } catch (final IOException e) {
                e.printStackTrace();
                StreamUtils.drainStream(connection.getErrorStream());
            }
        }
        return in;
    }

    @Override
    public void close() {
        Log.d(TAG, "starting to close");
        if (connection != null) {
            try {
                // if the response code is an error code, then draining the stream will throw an IOException.
                if (connection.getResponseCode() < 400) StreamUtils.drainStream(connection.getInputStream());
            } catch (final IOException e) {
                e.printStackTrace();
            }
            connection.disconnect();
            connection = null;
            Log.d(TAG, "finished close");
        }
    }
}
