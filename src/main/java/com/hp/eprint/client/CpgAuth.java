/*
 * Holds the consumer key and secret in static fields shared by all threads. Every access is
 * synchronized on the class, so a reader never sees the key from one setCredentials call with the
 * secret of another. buildAuthHeader combines the consumer secret with the account's token secret.
 */
package com.hp.eprint.client;

import com.hp.eprint.utils.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The consumer credentials the app signs cloud requests with (OAuth 1.0 PLAINTEXT). They start
 * from the app configuration and the debug settings screen may replace them.
 */
public final class CpgAuth {

    private static String consumerKey = AppConfig.getString(AppConfig.CONSUMER_KEY_PROPERTY);
    private static String consumerSecret = AppConfig.getString(AppConfig.CONSUMER_SECRET_PROPERTY);

    private CpgAuth() {
    }

    public static synchronized void setCredentials(String key, String secret) {
        consumerKey = key;
        consumerSecret = secret;
    }

    /** The consumer key, for display. */
    public static synchronized String getConsumerKey() {
        return consumerKey;
    }

    public static synchronized String getAppKey() {
        // Never null: an unset key reads as an empty string.
        return consumerKey == null ? "" : consumerKey;
    }

    /**
     * The PLAINTEXT signature: the encoded consumer secret and the encoded token secret of the
     * account, joined by "&".
     */
    public static synchronized String buildAuthHeader(AuthAccount account) {
        String tokenSecret = account == null ? null : account.getTokenSecret();
        // A consumer secret of 'a b+c' with no account or no token secret gives 'a%20b%2Bc&'.
        return encode(consumerSecret) + "&" + encode(tokenSecret);
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder encodes a space as '+', and turning that into '%20' gives
            // percent-encoding. A literal '+' in the input is not affected, because it was already
            // encoded as '%2B'.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch does not run in
            // practice.
            return value;
        }
    }
}
