/*
 * Sends HTTP requests through HttpURLConnection and turns each reply into raw bytes, a file on
 * disk, or an object parsed from JSON or XML. Each public call first runs openConnection, which
 * builds the URL, applies headers, timeouts and the method, and writes any body. It then reads the
 * status code, gathers the response through HttpHelper, and disconnects in a finally block.
 * Subclasses supply only the base URL, and timeouts stored by setTimeouts apply to every later
 * request on the same instance.
 */
package com.hp.eprint.client;

import com.google.gson.Gson;
import com.hp.android.print.utils.Logger;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.simpleframework.xml.core.Persister;

public abstract class BaseHttpConnector implements HttpConnector {

    private static final String TAG = BaseHttpConnector.class.getSimpleName();

    /**
     * Zero means not set: openConnection changes the connection's own timeout only when the stored
     * value is positive.
     */
    private int connectTimeout = 0;
    private int readTimeout = 0;

    /**
     * Transform a {@link Request} instance to a {@link URL}.
     *
     * @param request  the request instance
     * @param isLedm whether the request path is used as the full URL
     * @return a URL that represents the given request
     * @throws MalformedURLException if no protocol is specified
     */
    private URL buildUrl(final Request request, boolean isLedm) throws MalformedURLException {
        // With isLedm false the path is appended to the base URL, so base B and path /status give
        // B/status; with isLedm true the path must already be an absolute URL, or new URL throws.
        final String url = !isLedm ? getBaseUrl() + request.getPath() : request.getPath();

        return new URL(url);
    }

    private HttpURLConnection openConnection(final Request request, final Map<String, String> headers,
                                             final boolean isLedm) throws IOException {
        // Open and configure the connection.
        final HttpURLConnection connection = (HttpURLConnection) buildUrl(request, isLedm).openConnection();
        // All request properties are set before getOutputStream or connect opens the connection,
        // because HttpURLConnection rejects them after that.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        if (connectTimeout > 0) {
            connection.setConnectTimeout(connectTimeout);
        }

        if (readTimeout > 0) {
            connection.setReadTimeout(readTimeout);
        }

        connection.setRequestMethod(request.getMethod().name());
        // Default is true, set it explicitly nevertheless.
        connection.setInstanceFollowRedirects(true);
        connection.setDoInput(true);

        // Add content if any.
        final RequestBody body = request.getBody();
        if (body != null) {
            MediaType contentType = body.contentType();
            if (contentType != null){
                connection.setRequestProperty("Content-Type", contentType.toString());
            }

            connection.setRequestProperty("Connection", "close");

            connection.setDoOutput(true);

            // Writing the body sends the request, so this branch needs no explicit connect call;
            // the stream is closed even if writing fails.
            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                HttpHelper.writeBody(body, os);
                os.flush();
            } finally {
                HttpHelper.closeQuietly(os);
            }
        } else {
            connection.connect();
        }

        return connection;
    }

    @Override
    public ByteResponse executeBytes(Request request, Map<String, String> headers) throws IOException {
        return executeBytesWithMode(request, headers, false);
    }

    @Override
    public ByteResponse executeBytesWithMode(Request request, Map<String, String> headers, boolean isLedm) throws IOException {
        HttpURLConnection connection = null;
        byte[] responseBytes = null;
        try {
            connection = openConnection(request, headers, isLedm);

            // Only statuses below 400 have their body read. For error statuses, or when a read
            // fails and is logged, the response still carries the status and headers but null
            // bytes.
            if (connection.getResponseCode() < 400) {
                try {
                    responseBytes = HttpHelper.readBytes(connection);
                } catch (IOException e) {
                    Logger.error(TAG, "Error reading response", e);
                }
            }

            return new ByteResponse(responseBytes, connection.getResponseCode(),
                    HttpHelper.flattenHeaders(connection.getHeaderFields()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public FileResponse downloadToFile(Request request, Map<String, String> headers, boolean isLedm,
                                       String filePath, ProgressListener progressListener) throws IOException {
        HttpURLConnection connection = null;

        final File file = new File(filePath);
        OutputStream os = null;

        try {
            connection = openConnection(request, headers, isLedm);

            final int statusCode = connection.getResponseCode();
            // Only in case a request succeed get the contents of the body to disk.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                os = new FileOutputStream(file);
                HttpHelper.copyStreamWithProgress(connection, os, progressListener);
            } else {
                return new FileResponse(/* file */ null, connection.getResponseCode(),
                        HttpHelper.flattenHeaders(connection.getHeaderFields()));
            }

            return new FileResponse(file, connection.getResponseCode(),
                    HttpHelper.flattenHeaders(connection.getHeaderFields()));
        } finally {
            // The file stream is closed before the connection is dropped, so the file is complete
            // on disk by the time the caller gets the FileResponse.
            HttpHelper.closeQuietly(os);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public <T> Response2<T> executeAs(Request request, Map<String, String> headers, Class<T> cls) throws IOException {
        return executeAsWithMode(request, headers, cls, false);
    }

    @Override
    public <T> Response2<T> executeAsWithMode(Request request, Map<String, String> headers, Class<T> cls, boolean isLedm) throws IOException {
        HttpURLConnection connection = null;

        try {
            connection = openConnection(request, headers, isLedm);

            String responseString = null;
            T respObj = null;
            // Filled by HttpHelper.readString with the response mime type, which chooses the
            // parser below.
            final String[] info = new String[1];
            // Unlike executeBytesWithMode, a 400 status is still read here; higher statuses leave
            // the body null.
            if (connection.getResponseCode() <= 400) {
                try {
                    responseString = HttpHelper.readString(connection, info);
                } catch (IOException e) {
                    Logger.error(TAG, "Failed to read the response", e);
                }
            }

            if (responseString != null) {
                try {
                    // A mime type containing application/json, in any case, selects Gson. Anything
                    // else, including a missing Content-Type, goes to the Simple XML Persister. A
                    // parse failure is logged and yields a null body alongside the real status
                    // code.
                    boolean isJson = info[0] != null && info[0].toLowerCase(Locale.ROOT).contains("application/json");
                    respObj = isJson
                            ? new Gson().fromJson(responseString, cls)
                            : new Persister().read(cls, responseString);
                } catch (Exception e) {
                    Logger.error(TAG, "Can't parse result: " + responseString);
                }
            }

            return new Response2<T>(respObj, connection.getResponseCode(),
                    HttpHelper.flattenHeaders(connection.getHeaderFields()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void setTimeouts(int readTimeout, int connectTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Consulted only for requests made with isLedm false.
     */
    protected abstract String getBaseUrl();
}
