/*
 * Sends a POST carrying the authorization-code grant as a URL-encoded form. The four values are
 * stored at construction and written into a new body each time getBody is called.
 */
package com.hp.eprint.cloud.onedrive.client.request;

import com.hp.eprint.client.HttpMethod;
import com.hp.eprint.client.Request;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

/**
 * Trades the code of a finished sign-in for an access token, as a form posted to the token
 * endpoint.
 */
public class TokenRequest extends Request {

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final String code;

    public TokenRequest(String clientId, String clientSecret, String redirectUri, String code) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.code = code;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        // The path is empty, so the request goes to the connector's base URL itself, which must be
        // the token endpoint.
        return "";
    }

    @Override
    public RequestBody getBody() {
        // grant_type is always authorization_code, the OAuth 2.0 grant that exchanges a sign-in
        // code, and FormEncodingBuilder percent-encodes each name and value.
        return new FormEncodingBuilder()
                .add("client_id", clientId)
                .add("redirect_uri", redirectUri)
                .add("client_secret", clientSecret)
                .add("code", code)
                .add("grant_type", "authorization_code")
                .build();
    }
}
