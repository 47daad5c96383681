/*
 * Reads a stored Dropbox account back from the private CLOUD_PREFS preferences, where each key is
 * the provider's analytics key followed by a field name. The version is a plain int that gates the
 * whole load, while TOKEN and ACCOUNT_USERNAME are encrypted strings that are decrypted one at a
 * time. The same field list is handed to the base class as the credential key list.
 */
package com.hp.android.print.cloudproviders.dropbox;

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
 * Dropbox account whose token and user name are stored encrypted in the shared preferences.
 */
public class DropboxAccount extends CloudAccount {

    static final String VERSION_KEY = "VERSION";

    /**
     * Credentials saved under any other version load as an empty map, and so do absent ones, which
     * read as -1.
     */
    static final int CURRENT_VERSION = 2;

    /**
     * The version must stay at index 0, because loadCredentials reads it on its own and decrypts
     * only indexes 1 onward.
     */
    private static final String[] FIELD_KEYS = new String[]{
            VERSION_KEY,
            "TOKEN",
            "ACCOUNT_USERNAME"
    };

    public DropboxAccount() {
        super(CloudProviderType.DROPBOX);
    }

    public DropboxAccount(Map<String, Object> fields) {
        super(CloudProviderType.DROPBOX, fields);
    }

    @Override
    protected Map<String, Object> loadCredentials() {
        Context context = EprintApplication.getAppContext();
        SharedPreferences prefStorage = context.getSharedPreferences("CLOUD_PREFS",
                Context.MODE_PRIVATE);
        Map<String, Object> creds = new HashMap<>();

        // Keys are prefixed per provider, so for a prefix P the version is read from P followed by
        // VERSION.
        int version = prefStorage.getInt(provider.analyticsKey + VERSION_KEY, -1);
        if (version != CURRENT_VERSION) {
            Logger.error(TAG, "Incorrect version stored for " + provider.analyticsKey + ": "
                    + version);
            return creds;
        }

        creds.put(VERSION_KEY, version);
        // The version is stored in clear, the remaining fields are encrypted
        for (int i = 1; i < FIELD_KEYS.length; i++) {
            String key = FIELD_KEYS[i];
            // A missing field reads as an empty string and still goes to the decryptor. If
            // decryption throws, that field is left out of the map and the remaining fields are
            // still read.
            String credentialValue = prefStorage.getString(provider.analyticsKey + key, "");
            UnifiedEncrypt credentialCipher = new UnifiedEncrypt(context);
            try {
                credentialValue = credentialCipher.decryptFromString(credentialValue);
                creds.put(key, credentialValue);
            } catch (Exception e) {
                Logger.info(TAG, "Error trying to decrypt the cloud info: "
                        + provider.analyticsKey + key);
            }
        }

        return creds;
    }

    @Override
    public boolean isConfigured() {
        return getToken() != null;
    }

    @Override
    protected String[] getCredentialKeys() {
        return FIELD_KEYS;
    }
}
