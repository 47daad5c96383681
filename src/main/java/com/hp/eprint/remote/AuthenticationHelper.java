/*
 * Supplies the consumer key and the authorization header text for remote calls by delegating to
 * CpgAuth.
 */
package com.hp.eprint.remote;

import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.CpgAuth;

/**
 * OAuth values for remote operations, from the app's consumer credentials ({@link CpgAuth}).
 */
public final class AuthenticationHelper {

    private AuthenticationHelper() {
    }

    public static String getConsumerKey() {
        return CpgAuth.getAppKey();
    }

    /** The PLAINTEXT signature for the client's token secret. */
    public static String getAuthorizationSignature(final RemoteClientInfo clientInfo) {
        // The wrapper supplies only the token secret, read when CpgAuth asks for it; a null
        // clientInfo passes a null secret on.
        return CpgAuth.buildAuthHeader(new AuthAccount() {
            @Override
            public String getTokenSecret() {
                return clientInfo == null ? null : clientInfo.getTokenSecret();
            }
        });
    }
}
