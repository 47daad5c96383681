/*
 * Immutable holder of a reply's status code, message and raw bytes; the body is offered as UTF-8
 * text or as a fresh stream.
 */
package com.hp.android.eprint.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The status and body of a cloud reply; an error is any status of 400 or more.
 */
public class HttpResult {

    private final int statusCode;
    private final String statusMessage;
    private final byte[] body;

    public HttpResult(int statusCode, String statusMessage, byte[] body) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        // A null body is stored as an empty array, so getResponseText gives "" and getStream an
        // empty stream rather than failing.
        this.body = body == null ? new byte[0] : body;
    }

    public boolean isError() {
        return statusCode >= 400;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        // The code comes first, so 404 with message "Not Found" gives "404 Not Found"; a null
        // message prints as "null".
        return statusCode + " " + statusMessage;
    }

    public String getResponseText() {
        return new String(body, Charset.forName("UTF-8"));
    }

    public InputStream getStream() {
        // Each call returns a new stream over the same bytes, so callers can read the body more
        // than once.
        return new ByteArrayInputStream(body);
    }
}
