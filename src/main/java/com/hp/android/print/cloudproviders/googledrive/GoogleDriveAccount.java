/*
 * Google Drive account whose only credential is ACCOUNT_USERNAME. loadCredentials reads the
 * encrypted name from the private CLOUD_PREFS preferences, under a key made of the provider's
 * analyticsKey followed by "ACCOUNT_USERNAME". It then decrypts the name with UnifiedEncrypt. If
 * decryption fails, the error is logged and the returned map is left empty.
 */
package com.hp.android.print.cloudproviders.googledrive;

import android.content.Context;
import android.content.SharedPreferences;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.cloudproviders.CloudAccount;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.encryption.UnifiedEncrypt;

import java.util.HashMap;
import java.util.Map;

public class GoogleDriveAccount extends CloudAccount {

    /**
     * The single credential key, returned by getCredentialKeys.
     */
    private static final String[] KEY_NAMES = {"ACCOUNT_USERNAME"};

    public GoogleDriveAccount() {
        super(CloudProviderType.GOOGLE_DRIVE);
    }

    public GoogleDriveAccount(final Map<String, Object> credentials) {
        super(CloudProviderType.GOOGLE_DRIVE, credentials);
    }

    @Override
    protected Map<String, Object> loadCredentials() {
        Map<String, Object> credentials = new HashMap<>();

        final Context context = EprintApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences("CLOUD_PREFS", Context.MODE_PRIVATE);
        // The stored value is encrypted; a missing entry yields the empty-string default.
        String userTokenEncrypt = preferences.getString(provider.analyticsKey + "ACCOUNT_USERNAME", "");

        final UnifiedEncrypt cipher = new UnifiedEncrypt(context);
        // Any decryption exception is caught, so the returned map then lacks ACCOUNT_USERNAME.
        try {
            credentials.put("ACCOUNT_USERNAME", cipher.decryptFromString(userTokenEncrypt));
        } catch (Exception e) {
            Logger.info(TAG, "Error trying to decrypt the cloud info: " + provider.analyticsKey);
        }

        return credentials;
    }

    @Override
    protected String[] getCredentialKeys() {
        return KEY_NAMES;
    }
}
