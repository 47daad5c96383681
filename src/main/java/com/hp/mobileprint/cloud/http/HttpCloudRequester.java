/*
 * Sends authenticated PUT, GET and POST requests over HttpURLConnection and returns an
 * HttpCloudResponse that owns the open connection. Each public method starts a private recursive
 * retry helper at attempt 0. The helper opens a connection with the session's Authorization header
 * and timeouts, sets method-specific headers and sends the body through execute. On a retryable
 * status it closes the response and calls itself with the next attempt number. Retries happen
 * immediately with no delay, and the caller must close the final response.
 */
package com.hp.mobileprint.cloud.http;

import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.oauth.AuthSession;
import com.hp.mobileprint.common.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpCloudRequester implements CloudRequester {

    /**
     * Highest attempt index that may still retry, so attempts 0, 1 and 2 give at most three
     * requests. For example, after three 503 replies in a row the third is returned, because
     * attempt 2 is not below 2.
     */
    static final int MAX_RETRIES = 2;
    static final String SCHEME_HTTPS = "https";
    static final String METHOD_GET = "GET";
    static final String METHOD_PUT = "PUT";
    static final String METHOD_POST = "POST";

    static final String TAG = HttpCloudRequester.class.getSimpleName();

    public HttpCloudRequester() {
    }

    @Override
    public CloudResponse put(final AuthSession authSession, final String putUrl, final InputStream in, final long bytesToWrite) throws IOException {
        return putWithRetry(authSession, putUrl, in, bytesToWrite, 0);
    }

    @Override
    public CloudResponse get(final AuthSession authSession, final String url, final String accept) throws IOException {
        return getWithRetry(authSession, url, accept, 0);
    }

    @Override
    public CloudResponse post(final AuthSession authSession, final String postUrl, final String xmlToSend, final String accept) throws IOException {
        return postWithRetry(authSession, postUrl, xmlToSend, accept, 0);
    }

    private CloudResponse putWithRetry(final AuthSession authSession, final String url, final InputStream in, final long bytesToWrite, final int attempt) throws IOException {
        Log.i(TAG, "PUT: " + url);
        final HttpURLConnection conn = openConnection(url, authSession.getAuthorizationHeader());
        conn.setRequestMethod(METHOD_PUT);
        conn.setDoOutput(true);
        conn.setRequestProperty(CONTENT_LENGTH_HEADER, "" + bytesToWrite);
        conn.setRequestProperty(CONTENT_TYPE_HEADER, "*/*");
        // A body can be replayed only if there is none, or if the stream supports mark/reset and
        // its length fits in an int for mark's read limit. For example, a 3,000,000,000-byte
        // upload is sent once, and a retryable failure is returned as it is.
        final boolean canResend = in == null || (in.markSupported() && bytesToWrite <= Integer.MAX_VALUE);
        if (in != null && canResend) {
            // Marks the start with a read limit equal to the full length, so reset can still
            // rewind after execute has copied every byte.
            in.mark((int) bytesToWrite);
        }
        final CloudResponse response = execute(conn, null, in);
        Log.i(TAG, "PUT response code: " + response.getStatusCode());
        if (attempt < MAX_RETRIES && canResend && isRetryableStatus(response.getStatusCode())) {
            Log.w(TAG, "PUT failed, retrying " + attempt);
            response.close();
            if (in != null) {
                // Rewinds to the mark set for this attempt; the recursive call then marks the same
                // position again.
                in.reset();
            }
            return putWithRetry(authSession, url, in, bytesToWrite, attempt + 1);
        } else {
            return response;
        }
    }

    private CloudResponse getWithRetry(final AuthSession authSession, final String url, final String accept, final int attempt) throws IOException {
        Log.i(TAG, "GET: " + url);
        final HttpURLConnection conn = openConnection(url, authSession.getAuthorizationHeader());
        conn.setRequestMethod(METHOD_GET);
        if (accept != null) {
            conn.setRequestProperty(ACCEPT_HEADER, accept);
        } else {
            conn.setRequestProperty(ACCEPT_HEADER, "*/*");
        }
        final CloudResponse response = execute(conn, null, null);
        Log.i(TAG, "GET response code: " + response.getStatusCode());
        if (attempt < MAX_RETRIES && isRetryableStatus(response.getStatusCode())) {
            Log.w(TAG, "GET failed, retrying " + attempt);
            response.close();
            return getWithRetry(authSession, url, accept, attempt + 1);
        } else {
            return response;
        }
    }

    private CloudResponse postWithRetry(final AuthSession authSession, final String url, final String post, final String accept, final int attempt) throws IOException {
        Log.i(TAG, "POST: " + url);
        final HttpURLConnection conn = openConnection(url, authSession.getAuthorizationHeader());
        conn.setDoOutput(true);
        conn.setRequestMethod(METHOD_POST);
        conn.setRequestProperty(CONTENT_TYPE_HEADER, "text/xml");
        if (accept != null) {
            conn.setRequestProperty(ACCEPT_HEADER, accept);
        } else {
            conn.setRequestProperty(ACCEPT_HEADER, "*/*");
        }
        byte[] xml = null;
        Log.d(TAG, "body: " + post);
        // A null body sends no Content-Length and no bytes; execute then only connects.
        if (post != null) {
            // Content-Length is the byte length of the UTF-8 encoding, not the character count, so
            // non-ASCII text gets the correct value.
            xml = post.getBytes("UTF8");
            conn.setRequestProperty(CONTENT_LENGTH_HEADER, "" + xml.length);
        }
        final CloudResponse response = execute(conn, xml, null);
        Log.i(TAG, "POST response code: " + response.getStatusCode());
        if (attempt < MAX_RETRIES && isRetryableStatus(response.getStatusCode())) {
            Log.w(TAG, "POST failed, retrying " + attempt);
            response.close();
            // The original string is encoded again on each retry, so a POST body can always be
            // resent.
            return postWithRetry(authSession, url, post, accept, attempt + 1);
        } else {
            return response;
        }
    }

    /**
     * Writes either the byte body or the stream, or only connects when there is neither. Only
     * failures while sending are caught here: the status is logged, the error stream drained, the
     * connection disconnected and the original exception rethrown. On success the connection stays
     * open and passes into the returned HttpCloudResponse.
     */
    private CloudResponse execute(final HttpURLConnection conn, final byte[] xmlToSend, final InputStream streamToSend) throws IOException {
        try {
            if (xmlToSend != null) {
                StreamUtils.writeBytes(conn.getOutputStream(), xmlToSend);
            } else if (streamToSend != null) {
                StreamUtils.copyStream(conn.getOutputStream(), streamToSend);
            } else {
                conn.connect();
            }
        } catch (final IOException e) {
            Log.e(TAG, "Error opening Connection ", e);
            try {
                // Reading the response code can itself fail; that second exception is swallowed so
                // the original exception is the one that propagates.
                Log.w(TAG, "Error Code (" + conn.getResponseCode() + ") Error Message: " + conn.getResponseMessage());
                StreamUtils.drainStream(conn.getErrorStream());
            } catch (final IOException ignored) {
            } finally {
                conn.disconnect();
            }
            throw e;
        }
        return new HttpCloudResponse(conn);
    }

    /**
     * Rejects a null or empty URL before parsing; a malformed URL makes the URL constructor throw
     * MalformedURLException, which is an IOException. Both schemes get the same Authorization
     * header and 20-second timeouts.
     */
    private HttpURLConnection openConnection(final String sUrl, final String authHeader) throws IOException {
        HttpURLConnection conn;
        if (TextUtils.isEmpty(sUrl)) throw new IOException("invalid url");
        final URL url = new URL(sUrl);
        if (url.getProtocol().equals(SCHEME_HTTPS)) {
            final HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
            conn = httpsConn;
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }
        conn.setRequestProperty(AUTHORIZATION_HEADER, authHeader);
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        return conn;
    }

    /**
     * 404, 408, 409, 500, 502, 503 and 504 are retried; 400 and every other code end the retry
     * loop at once.
     */
    private boolean isRetryableStatus(final int code) {
        return code == HTTP_NOT_FOUND || code == HTTP_REQUEST_TIMEOUT || code == HTTP_CONFLICT ||
                code == HTTP_INTERNAL_ERROR || code == HTTP_BAD_GATEWAY || code == HTTP_UNAVAILABLE ||
                    code == HTTP_GATEWAY_TIMEOUT;
    }
}
