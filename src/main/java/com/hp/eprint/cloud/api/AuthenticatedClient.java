package com.hp.eprint.cloud.api;

import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.CpgAuth;
import com.hp.eprint.client.HttpConnector;
import com.hp.eprint.client.ServiceRequest;
import com.hp.eprint.cloud.SolStackClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Parent class for all authenticated client APIs.
 */
public abstract class AuthenticatedClient extends ServiceRequest {

    /**
     * <p>Constructor for AuthenticatedClient.</p>
     *
     * @param account a {@link com.hp.eprint.client.AuthAccount} object.
     */
    public AuthenticatedClient(AuthAccount account) {
        this(account, new SolStackClient());
    }

    /**
     * <p>Constructor for AuthenticatedClient.</p>
     *
     * @param account a {@link com.hp.eprint.client.AuthAccount} object.
     * @param connector a {@link com.hp.eprint.client.HttpConnector} object.
     */
    public AuthenticatedClient(AuthAccount account, HttpConnector connector) {
        super(account, connector);
    }

    /**
     * {@inheritDoc}
     *
     * Builds and returns the proper Authorization header for a Cloud Print service request
     */
    @Override
    protected Map<String, String> getHeaders() {
        // A new map is built on every call, so callers may change it; RequestExecutor does this by
        // blanking non-ASCII values.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", buildAuthorizationHeader());
        return headers;
    }

    private String buildAuthorizationHeader() {
        StringBuilder authHeaderBuilder = new StringBuilder();
        // The PLAINTEXT signature comes from CpgAuth for this printer account. The token and
        // verifier parameters below are added only when they are non-empty.
        authHeaderBuilder.append("OAuth realm=\"http://service.example\",")
            .append("oauth_consumer_key=\"")
            .append(CpgAuth.getAppKey())
            .append("\",")
            .append("oauth_signature_method=\"PLAINTEXT\",")
            .append("oauth_signature=\"")
            .append(CpgAuth.buildAuthHeader(printer))
            .append("\",")
            .append("oauth_callback=\"oob\"");

        String token = printer.getToken();
        if (token != null && token.length() > 0) {
            authHeaderBuilder.append(",").append("oauth_token=\"").append(token).append("\"");
        }
        String verifier = printer.getVerifier();
        if (verifier != null && verifier.length() > 0) {
            authHeaderBuilder.append(",").append("oauth_verifier=\"").append(verifier).append("\"");
        }

        return authHeaderBuilder.toString();
    }
    

}
