/*
 * Holds a response's parsed body, status code and single-valued headers. The body is null when the
 * status skipped reading, or when reading or parsing failed, so callers should check the status
 * code first.
 */
package com.hp.eprint.client;

import java.util.Map;

public class Response2<T> {

    private final int statusCode;
    private final Map<String, String> headers;
    protected final T body;

    public Response2(final T body, final int statusCode, final Map<String, String> headers) {
        this.body = body;
        this.statusCode = statusCode;
        this.headers = headers;
    }

    public T getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

}
