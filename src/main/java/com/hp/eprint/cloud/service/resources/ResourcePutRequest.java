/*
 * PUT request to a given path that sends raw bytes with no media type.
 */
package com.hp.eprint.cloud.service.resources;

import com.hp.eprint.client.HttpMethod;
import com.squareup.okhttp.RequestBody;

/**
 * Request object that performs a PUT when dispatched.
 */
public class ResourcePutRequest extends ResourceRequest {
    private byte[] body;

    public ResourcePutRequest(String path) {
        // An empty array is used rather than null, so getBody wraps a zero-length body when no
        // content is given.
        this(path, new byte[0]);
    }

    public ResourcePutRequest(String path, byte[] body) {
        super(path);
        this.body = body;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public RequestBody getBody() {
        return RequestBody.create(null, body);
    }
}
