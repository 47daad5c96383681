/*
 * POST request to a given path. It carries either the caller's bytes with no media type or, when
 * none are given, a form body built with no fields.
 */
package com.hp.eprint.cloud.service.resources;

import com.hp.eprint.client.HttpMethod;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

/**
 * A request object that performs a POST when dispatched.
 */
public class ResourcePostRequest extends ResourceRequest {
    private byte[] body;

    public ResourcePostRequest(String path) {
        this(path, null);
    }

    public ResourcePostRequest(String path, byte[] body) {
        super(path);
        this.body = body;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public RequestBody getBody() {
        // A null body, which the one-argument constructor passes, selects the form body, so
        // getBody never returns null.
        if (null != body) {
            return RequestBody.create(null, body);
        } else {
            return new FormEncodingBuilder().build();
        }
    }
}
