/*
 * Holds the status and text of a finished request exactly as given; the body may be null.
 */
package com.hp.android.eprint.net;

/**
 * The status code and body text of a finished HTTP request.
 */
public class HttpResult {
    private final int statusCode;
    private final String body;

    public HttpResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    /** Anything but a 2xx answer is an error. */
    public boolean isError() {
        // Only 200 to 299 pass, so a 304 or a 100 counts as an error here, unlike the api
        // HttpResult's cut-off at 400.
        return statusCode < 200 || statusCode >= 300;
    }
}
