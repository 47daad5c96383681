/*
 * Represents a Facebook cloud account whose credentials are stored under the keys TOKEN, USER_ID
 * and ACCOUNT_USERNAME. loadCredentials reads the three encrypted values from the "CLOUD_PREFS"
 * shared preferences, using keys prefixed with the provider's analyticsKey, and decrypts them into
 * a map. Two accounts count as equal when both their user id and their username match. Clearing
 * the credentials also logs the Facebook SDK out.
 */
package com.hp.android.print.cloudproviders.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.login.LoginManager;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.cloudproviders.CloudAccount;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.encryption.UnifiedEncrypt;

import java.util.HashMap;
import java.util.Map;

/**
 * Models a Facebook Cloud Account.
 */
public class FacebookCloudAccount extends CloudAccount {
    /** Keys for all stored data. */
    protected String[] storedKeys = new String[] { "TOKEN", "ACCOUNT_USERNAME",
            "USER_ID" };

    /**
     * Create an instance with nothing in it.
     */
    public FacebookCloudAccount() {
        super(CloudProviderType.FACEBOOK);
    }

    /**
     * Create an instance using the given Map for the credential info.
     *
     * @param credentials
     *            Map containing credential info.
     */
    public FacebookCloudAccount(Map<String, Object> credentials) {
        // FacebookLoginHelper calls this with a map holding TOKEN, USER_ID and ACCOUNT_USERNAME,
        // built from the login token and the Graph profile.
        super(CloudProviderType.FACEBOOK, credentials);
    }

    @Override
    protected Map<String, Object> loadCredentials() {
        Map<String, Object> creds;

        Context context = EprintApplication.getAppContext();

        SharedPreferences prefs = context.getSharedPreferences("CLOUD_PREFS", Context.MODE_PRIVATE);
        // A missing preference comes back as "" and is still passed to decryptFromString below.
        String token = prefs.getString(provider.analyticsKey + "TOKEN", "");
        String userId = prefs.getString(provider.analyticsKey + "USER_ID", "");
        String user = prefs.getString(provider.analyticsKey + "ACCOUNT_USERNAME", "");

        creds = new HashMap<String, Object>();

        UnifiedEncrypt cipher = new UnifiedEncrypt(context);
        // If one decryption throws, the remaining puts are skipped; for example, a failure on
        // USER_ID leaves only TOKEN in the map. Either way a map, possibly empty, is returned,
        // never null.
        try {
            creds.put("TOKEN", cipher.decryptFromString(token));
            creds.put("USER_ID", cipher.decryptFromString(userId));
            creds.put("ACCOUNT_USERNAME", cipher.decryptFromString(user));
        } catch (Exception e) {
            Logger.info(TAG, "Error trying to decrypt the cloud info: " + provider.analyticsKey);
        }

        return creds;
    }

    @Override
    public boolean equals(Object o) {

        if (o != null && o instanceof FacebookCloudAccount) {
            String check = ((FacebookCloudAccount) o).getUserId();
            String account = ((FacebookCloudAccount) o).getAccountUsername();
            // Both the user id and the username of the other account must be non-null and match
            // this one's; otherwise the decision falls to CloudAccount.equals.
            if (check != null && check.equals(getUserId()) && account != null && account.equals(getAccountUsername())) {
                return true;
            }
        }

        return super.equals(o);
    }

    @Override
    public void clearCredentials() {
        super.clearCredentials();
        // Runs after the stored credentials are cleared, so the Facebook SDK's login session ends
        // as well.
        LoginManager.getInstance().logOut();
    }

    @Override
    protected String[] getCredentialKeys() {
        return storedKeys;
    }

    /**
     * Returns the User ID associated with the account. Null if it is not known.
     */
    public String getUserId() {
        String userId = null;

        if (hasCredentials() && credentials.containsKey("USER_ID")) {
            userId = (String) credentials.get("USER_ID");
            // An empty stored id is treated like a missing one, so callers only need a null check.
            if (userId.isEmpty()) {
                userId = null;
            }
        }

        return userId;
    }
}
