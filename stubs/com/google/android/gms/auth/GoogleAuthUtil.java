/*
 * Stand-in for Google Play services' account sign-in (GoogleAuthUtil of play-services-auth-base, a
 * sign-in service, which is not rebuilt). GoogleAccountCredential asks it for the OAuth2 access token of
 * an account on the device. This stand-in hands out a token that names the account ("standin:" and the
 * account name; the Gmail API stand-in, com.hp.eprint.standin.GmailApiStandIn, reads the mailbox from
 * it) when the device holds a Google account of that name, and refuses otherwise. Tokens are not kept,
 * so clearToken has nothing to forget.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

/**
 * The scope argument is ignored, so every scope gets the same token, where the library asks Google
 * for one per scope.
 */
public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** Prefix of the tokens this stand-in hands out; the account name follows it. */
    public static final String TOKEN_PREFIX = "standin:";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return TOKEN_PREFIX + accountName;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
    }
}
