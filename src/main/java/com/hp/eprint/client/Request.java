/*
 * getPath is the only member a subclass must supply, and it is read by the connector that runs the
 * request.
 */
package com.hp.eprint.client;

import com.squareup.okhttp.RequestBody;

/**
 * The method defaults to GET with no body; subclasses override these as needed.
 */
public abstract class Request {

    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    public abstract String getPath();

    public RequestBody getBody() { return null; }

}
