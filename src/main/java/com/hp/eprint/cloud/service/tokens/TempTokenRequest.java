/*
 * Request that POSTs the raw bytes given at construction to /tokens/temp, sent with no media type.
 */
package com.hp.eprint.cloud.service.tokens;

import com.hp.eprint.client.HttpMethod;
import com.hp.eprint.client.Request;
import com.squareup.okhttp.RequestBody;

/**
 * Encapsulates a request to obtain a temporary token.
 */
public class TempTokenRequest extends Request {
    private byte[] body;

    /**
     * @param body The raw request body to post
     */
    public TempTokenRequest(byte[] body) {
        this.body = body;
    }

    @Override
    public String getPath() {
        return "/tokens/temp";
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public RequestBody getBody() {
        // The constructor keeps the caller's array without copying it, so any changes made to it
        // before getBody is called are what gets posted.
        return RequestBody.create(null, body);
    }

}
