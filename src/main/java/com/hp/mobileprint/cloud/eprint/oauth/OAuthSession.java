/*
 * Holds a bearer token and account name taken from request extras. Methods are synchronized, so
 * the token and account always come from the same login.
 */
package com.hp.mobileprint.cloud.eprint.oauth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * An OAuth session: the client hands its access token, and the account it belongs to, with each
 * cloud request; cloud calls then send the token as a bearer token.
 */
public class OAuthSession implements AuthSession {
    private String token;
    private String accountName;

    @Override
    public synchronized boolean login(Bundle requestExtras) {
        // A failed login keeps the previous token and account.
        if (requestExtras == null || TextUtils.isEmpty(requestExtras.getString("token"))) {
            return false;
        }
        token = requestExtras.getString("token");
        accountName = requestExtras.getString("account");
        return true;
    }

    @Override
    public synchronized String getAuthorizationHeader() {
        // Token "abc" gives "Bearer abc"; before any successful login the header is null.
        return token == null ? null : "Bearer " + token;
    }

    @Override
    public synchronized String getAccountName() {
        return accountName;
    }
}
