/*
 * Request with no state: every instance POSTs to /tokens/access with a newly built form body that
 * has no fields.
 */
package com.hp.eprint.cloud.service.tokens;

import com.hp.eprint.client.HttpMethod;
import com.hp.eprint.client.Request;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

/**
 * Request to get an access token.
 */
public class AccessTokenRequest extends Request {

    @Override
    public String getPath() {
        return "/tokens/access";
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public RequestBody getBody() {
        return new FormEncodingBuilder().build();
    }
}
