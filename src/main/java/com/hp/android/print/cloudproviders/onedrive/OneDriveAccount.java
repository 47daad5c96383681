/*
 * CloudAccount for OneDrive with two extra credential keys, the refresh token and the expiry.
 * loadCredentials reads them from the shared preferences file under keys prefixed with the
 * provider's analytics key, decrypting the three strings; the expiry is stored as a plain long.
 * getCredentialKeys tells the base class which keys belong to this account, and isTokenExpired
 * compares the expiry with the device clock in seconds.
 */
package com.hp.android.print.cloudproviders.onedrive;

import android.content.Context;
import android.content.SharedPreferences;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.cloudproviders.CloudAccount;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.encryption.UnifiedEncrypt;

import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in OneDrive account: its access token, the refresh token that renews it, the time (in
 * seconds) the access token expires and the account's name. Stored like the other cloud accounts,
 * the strings encrypted.
 */
public class OneDriveAccount extends CloudAccount {

    static final String KEY_REFRESH_TOKEN = "REFRESH_TOKEN";
    static final String KEY_EXPIRES_AT = "EXPIRES_AT";

    /**
     * Every key in this list is one that loadCredentials reads back.
     */
    private static final String[] FIELD_KEYS = new String[]{
            KEY_TOKEN,
            KEY_REFRESH_TOKEN,
            KEY_EXPIRES_AT,
            KEY_ACCOUNT_USERNAME
    };

    public OneDriveAccount() {
        super(CloudProviderType.ONEDRIVE);
    }

    public OneDriveAccount(Map<String, Object> credentials) {
        super(CloudProviderType.ONEDRIVE, credentials);
    }

    @Override
    protected Map<String, Object> loadCredentials() {
        Context context = EprintApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, Object> creds = new HashMap<String, Object>();
        // With no stored access token there is no account: an empty map is returned and nothing is
        // decrypted.
        if (!prefs.contains(provider.analyticsKey + KEY_TOKEN)) {
            return creds;
        }
        UnifiedEncrypt cipher = new UnifiedEncrypt(context);
        // A failure part way through leaves the map holding only the entries decrypted so far, for
        // example just the token; the error is logged, not thrown.
        try {
            creds.put(KEY_TOKEN, cipher.decryptFromString(prefs.getString(provider.analyticsKey + KEY_TOKEN, "")));
            creds.put(KEY_REFRESH_TOKEN, cipher.decryptFromString(prefs.getString(provider.analyticsKey + KEY_REFRESH_TOKEN, "")));
            creds.put(KEY_ACCOUNT_USERNAME, cipher.decryptFromString(prefs.getString(provider.analyticsKey + KEY_ACCOUNT_USERNAME, "")));
            // A missing expiry reads as 0, which isTokenExpired treats as already expired.
            creds.put(KEY_EXPIRES_AT, prefs.getLong(provider.analyticsKey + KEY_EXPIRES_AT, 0L));
        } catch (Exception e) {
            Logger.info(TAG, "Error trying to decrypt the cloud info: " + provider.analyticsKey);
        }
        return creds;
    }

    @Override
    public boolean isConfigured() {
        // Configured means only that an access token is present; an expired token still counts.
        return getToken() != null;
    }

    @Override
    protected String[] getCredentialKeys() {
        return FIELD_KEYS;
    }

    String getRefreshToken() {
        return hasCredentials() ? (String) credentials.get(KEY_REFRESH_TOKEN) : null;
    }

    /**
     * @return whether the access token has expired, by the device clock
     */
    boolean isTokenExpired() {
        Object expiresAt = hasCredentials() ? credentials.get(KEY_EXPIRES_AT) : null;
        // Compared in seconds since the epoch, and the token counts as expired at exactly
        // expiresAt. A missing value, or one that is not a Long (an Integer, for example), counts
        // as not expired.
        return expiresAt instanceof Long && System.currentTimeMillis() / 1000 >= (Long) expiresAt;
    }
}
