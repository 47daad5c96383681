/*
 * Holds the account name, token and token secret taken from request extras, and builds an OAuth
 * Authorization header from them. The consumer key and signature come from CpgAuth, and the token
 * secret is passed to it through an AuthAccount wrapper. All methods are synchronized, so a header
 * is never built from a half-updated account.
 */
package com.hp.mobileprint.cloud.eprint.auth;

import android.os.Bundle;
import android.text.TextUtils;

import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.client.CpgAuth;

/**
 * The cloud account handed in with a print service request: the extras "account", "token" and
 * "tokenSecret", as the app keeps them in its account data. Requests are signed as OAuth 1.0
 * PLAINTEXT with the app's consumer credentials.
 */
public class EPrintAccount implements IEPrintAccount {

    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_TOKEN_SECRET = "tokenSecret";

    private String name;
    private String token;
    private String tokenSecret;

    @Override
    public synchronized boolean setupAccount(Bundle extras) {
        // A missing or empty token rejects the extras and leaves the earlier account values
        // unchanged.
        if (extras == null || TextUtils.isEmpty(extras.getString(EXTRA_TOKEN))) {
            return false;
        }
        name = extras.getString(EXTRA_ACCOUNT);
        token = extras.getString(EXTRA_TOKEN);
        tokenSecret = extras.getString(EXTRA_TOKEN_SECRET);
        return true;
    }

    @Override
    public synchronized String getAuthHeader() {
        // The header has the form: OAuth
        // oauth_consumer_key="K",oauth_signature_method="PLAINTEXT",oauth_signature="S", followed
        // by ,oauth_token="T" when a token is set. Here K is CpgAuth.getAppKey() and S is the
        // value CpgAuth builds from the token secret.
        StringBuilder header = new StringBuilder("OAuth oauth_consumer_key=\"").append(CpgAuth.getAppKey())
                .append("\",oauth_signature_method=\"PLAINTEXT\",oauth_signature=\"")
                .append(CpgAuth.buildAuthHeader(new AuthAccount() {
                    @Override
                    public String getTokenSecret() {
                        return tokenSecret;
                    }
                })).append('"');
        // The token is empty only before a successful setupAccount, since setup requires one.
        if (!TextUtils.isEmpty(token)) {
            header.append(",oauth_token=\"").append(token).append('"');
        }
        return header.toString();
    }

    @Override
    public synchronized String getName() {
        return name;
    }
}
