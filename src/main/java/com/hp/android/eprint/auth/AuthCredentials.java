/*
 * Wraps the first account of the app's type and reads or writes its token, token secret and
 * verifier as account user data on every call, with nothing cached. The static helpers look the
 * account up afresh each time, create or remove it through EprintAccounts, and report registration
 * state from there. An instance stays valid only while its account exists, and get returns null
 * when there is none.
 */
package com.hp.android.eprint.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;

/**
 * The cloud account as the older registration screens see it: the one account of type
 * {@link EprintAccounts#ACCOUNT_TYPE}, with its email address, OAuth tokens and verifier. The
 * values are the same account user data that {@link EprintAccountDataStore} reads.
 */
public class AuthCredentials {

    /**
     * These keys name account user data entries; renaming one loses the value already stored under
     * the old key.
     */
    private static final String TOKEN_KEY = "token";
    private static final String TOKEN_SECRET_KEY = "tokenSecret";
    private static final String VERIFIER_KEY = "verifier";

    private final AccountManager accountManager;
    private final Account account;

    private AuthCredentials(AccountManager accountManager, Account account) {
        this.accountManager = accountManager;
        this.account = account;
    }

    /** The credentials of the account, or null when there is none. */
    public static AuthCredentials get(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(EprintAccounts.ACCOUNT_TYPE);
        // When several accounts of the type exist, the first one the account manager returns is
        // used.
        return accounts.length == 0 ? null : new AuthCredentials(manager, accounts[0]);
    }

    public static boolean hasCredentials(Context context) {
        return get(context) != null;
    }

    /** Makes the account for the address; null when it could not be added. */
    public static AuthCredentials create(Context context, String email) {
        // After creation the account is read again through get, so the result is whichever account
        // of the type comes first, not necessarily the one just added.
        return EprintAccounts.createAccount(context, email) == null ? null : get(context);
    }

    /** Removes the account. */
    public static void clear(Context context) {
        EprintAccounts.removeAccount(context);
    }

    public static boolean isRegistrationPending(Context context) {
        return EprintAccounts.isRegistrationPending(context);
    }

    public static boolean isAuthorized(Context context) {
        return EprintAccounts.isRegistered(context);
    }

    /** Keeps a verifier that came with a registration link. */
    public static void storeVerifier(Context context, String verifier) {
        AuthCredentials credentials = get(context);
        if (credentials != null) {
            // Without an account the verifier is dropped silently.
            credentials.setVerifier(verifier);
        }
    }

    /** Starts the registration screens through the account manager. */
    public static void requestCredentials(Activity activity) {
        EprintAccounts.addAccount(activity);
    }

    /**
     * Same as requestCredentials.
     */
    public static void register(Activity activity) {
        requestCredentials(activity);
    }

    public String getEmail() {
        // The email address is taken as the account's name.
        return account.name;
    }

    public String getToken() {
        return accountManager.getUserData(account, TOKEN_KEY);
    }

    public void setToken(String token) {
        accountManager.setUserData(account, TOKEN_KEY, token);
    }

    public String getTokenSecret() {
        return accountManager.getUserData(account, TOKEN_SECRET_KEY);
    }

    public void setTokenSecret(String tokenSecret) {
        accountManager.setUserData(account, TOKEN_SECRET_KEY, tokenSecret);
    }

    public String getVerifier() {
        return accountManager.getUserData(account, VERIFIER_KEY);
    }

    public void setVerifier(String verifier) {
        accountManager.setUserData(account, VERIFIER_KEY, verifier);
    }

    /** Marks the account registered (the flag the older screens set). */
    public void setVerified(boolean verified) {
        // Stored as the text "true" or "false" in the same user data entry that
        // EprintAccountDataStore reads under REGISTERED_KEY.
        accountManager.setUserData(account, EprintAccountDataStore.REGISTERED_KEY, String.valueOf(verified));
    }
}
