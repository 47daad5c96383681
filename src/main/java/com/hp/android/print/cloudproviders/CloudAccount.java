/*
 * Holds one provider's credentials as a key/value map and persists them in the private CLOUD_PREFS
 * shared preferences. Each stored key is the provider's analyticsKey followed by the credential
 * key. Subclasses decide which keys exist (getCredentialKeys) and how they are read back
 * (loadCredentials). The base class loads lazily through getCredentials whenever the map is null
 * or empty, writes with saveCredentials or saveToken, and removes entries with clearCredentials.
 * String values pass through UnifiedEncrypt before storage, and instances are Serializable so
 * activities can pass them as intent extras.
 */
package com.hp.android.print.cloudproviders;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.encryption.UnifiedEncrypt;
import com.hp.android.print.cloudproviders.dropbox.DropboxDataSource;

import java.io.Serializable;
import java.util.Map;

/**
 * Store a cloud authentication.
 *
 */
public abstract class CloudAccount implements Serializable {

    public final static String PREFS_NAME = "CLOUD_PREFS";
    public final static String KEY_TOKEN = "TOKEN";
    public final static String KEY_ACCOUNT_USERNAME = "ACCOUNT_USERNAME";
    public final static String KEY_USER_ID = "USER_ID";
    public final static String TAG = CloudAccount.class.getName();

    /**
     * Default key list. clearCredentials and saveCredentials use getCredentialKeys() instead, and
     * clearCredentials declares a local of the same name.
     */
    protected String[] keys = new String[] {
            KEY_TOKEN,
            KEY_ACCOUNT_USERNAME,
    };

    public final CloudProviderType provider;
    /**
     * A null or empty map counts as not yet loaded, so getCredentials tries loading again on every
     * call in that state.
     */
    public Map<String, Object> credentials;

    public CloudAccount(@NonNull CloudProviderType provider) {
        this.provider = provider;
        // Calls the subclass's loadCredentials from the base constructor, before subclass field
        // initialisers run, so that method must not depend on the subclass's own fields.
        credentials = getCredentials();
    }

    public CloudAccount(@NonNull CloudProviderType provider, Map<String, Object> initialCredentials) {
        this.provider = provider;
        // No load happens here. If initialCredentials is null or empty, the first getCredentials
        // call loads from preferences.
        credentials = initialCredentials;
    }
    
    /**
     * A non-empty cached map is returned as is. Otherwise the loaded map replaces the cache only
     * when non-empty, but it is returned either way. For example, a cached empty map plus an empty
     * load returns the empty load and leaves the cache unchanged. A null load returns null.
     */
    public final Map<String, Object> getCredentials() {
        if (credentials == null || credentials.size() <= 0) {
            Map<String, Object> loaded = loadCredentials();
            if (loaded != null && loaded.size() > 0) {
                credentials = loaded;
            }
            return loaded;
        } else {
            return credentials;                
        }
    }

    /**
     * Stores only the token, encrypted, under analyticsKey + "TOKEN" and does not update the
     * in-memory map. If encryption throws, the error is logged and apply still runs with nothing
     * new to write. apply persists asynchronously.
     */
    public void saveToken(String accessToken) {

        Context context = EprintApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        UnifiedEncrypt cipher = new UnifiedEncrypt(context);

        try {
            editor.putString(provider.analyticsKey + KEY_TOKEN, cipher.encryptToString(accessToken));
        } catch (Exception e) {
            Logger.info(TAG, "Error trying to encrypt the cloud token: " + provider.analyticsKey);
        }

        editor.apply();
    }

    protected abstract Map<String, Object> loadCredentials();

    public CloudProviderType getProvider() {
        return provider;
    }

    /**
     * True when the cached map is non-empty. Otherwise getCredentials is called, so this check can
     * trigger a load from preferences.
     */
    public Boolean hasCredentials() {
        Boolean result;
        if (credentials != null && credentials.size() > 0) {
            result = true;
        } else {
            Map<String, Object> loadedCreds = getCredentials();
            if (loadedCreds != null && loadedCreds.size() > 0) {
                result = true;
            } else {
                result = false;
            }
        }
        
        return result;        
    }

    public boolean isConfigured() {
        return true;
    }

    @Override
    public boolean equals(Object rhs) {
        // Null or any non-CloudAccount object falls back to Object identity comparison.
        if (rhs == null || !(rhs instanceof CloudAccount)) {
            return super.equals(rhs);
        }
        
        String rhsUserId = ((CloudAccount) rhs).getToken();        
        String rhsUsername = ((CloudAccount) rhs).getAccountUsername();
        
        // Two accounts are equal when both the token and the username are non-null and equal.
        // Failing that, identity decides.
        if (rhsUserId != null && rhsUserId.equals(this.getToken())
         && rhsUsername != null && rhsUsername.equals(this.getAccountUsername())) {
            return true;
        }
        
        return super.equals(rhs);
    }
    
    /**
     * @return the stored token for the account, or null if the value for the
     * map key KEY_TOKEN is missing or empty.
     */
    public String getToken() {
        String token = null;
        // hasCredentials runs first so the map is loaded and non-empty before it is read. The
        // value stored under KEY_TOKEN must be a String for the cast.
        if (this.hasCredentials() && this.credentials.containsKey(KEY_TOKEN) && this.credentials.get(KEY_TOKEN) != null && !((String) this.credentials.get(KEY_TOKEN)).isEmpty()) {
            token = (String) this.credentials.get(KEY_TOKEN);            
        }
        
        return token;
    }

    /**
     * @return the name of the account's user, or an empty string if the value
     * for the map key KEY_ACCOUNT_USERNAME is missing or empty.
     */
    public String getAccountUsername() {
        // Unlike getToken, a missing username gives "" rather than null.
        String username = "";
        if (this.hasCredentials() && this.credentials.containsKey(KEY_ACCOUNT_USERNAME) && !((String) this.credentials.get(KEY_ACCOUNT_USERNAME)).isEmpty()) {
            username = (String) this.credentials.get(KEY_ACCOUNT_USERNAME);            
        }
        
        return username;
    }

    public void clearCredentials() {

        SharedPreferences.Editor editor = EprintApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        // The analyticsKey is matched case-insensitively against the DROPBOX constant's name, and
        // for that provider the DropboxDataSource cache is cleared as well.
        if (this.provider.analyticsKey.equalsIgnoreCase(CloudProviderType.DROPBOX.toString())) {
            DropboxDataSource.clearCache();
        }

        // Each provider defines the list of keys it stores; all of them are removed.
        String[] keys = this.getCredentialKeys();
        for (String key : keys) {
            editor.remove(provider.analyticsKey + key);
        }

        editor.apply();
        // With the map nulled, the next getCredentials call reloads from preferences, where the
        // removed keys are gone.
        credentials = null;
    }

    protected abstract String[] getCredentialKeys();

    /**
     * Writes each key from getCredentialKeys with the editor method matching its value type. Keys
     * whose value is null or of any other type are skipped. A null credentials map makes the first
     * get throw, which lands in the catch below.
     */
    public void saveCredentials() {

        Context context = EprintApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        UnifiedEncrypt cipher = new UnifiedEncrypt(context);

        try {
            Object credValue;
            String[] credKeys = this.getCredentialKeys(); 
            for (String key : credKeys) {
                credValue = credentials.get(key);
                // only String values are encrypted; Doubles are stored as raw long bits
                if (credValue instanceof String)
                    editor.putString(provider.analyticsKey + key, cipher.encryptToString((String) credentials.get(key)));
                else if (credValue instanceof Integer)  
                    editor.putInt(provider.analyticsKey + key, (Integer) credentials.get(key));
                else if (credValue instanceof Long)  
                    editor.putLong(provider.analyticsKey + key, (Long) credentials.get(key));
                else if (credValue instanceof Boolean)
                    editor.putBoolean(provider.analyticsKey + key, (Boolean) credentials.get(key));
                else if (credValue instanceof Float)  
                    editor.putFloat(provider.analyticsKey + key, (Float) credentials.get(key));
                else if (credValue instanceof Double)  
                    editor.putLong(provider.analyticsKey + key, Double.doubleToRawLongBits((Double) credentials.get(key)));
            }
        } catch (Exception e) {
            // A failure ends the loop early. Values put before it are still written by the apply
            // below.
            Logger.info(TAG, "Error trying to encrypt the cloud token: " + provider.analyticsKey);
        }

        editor.apply();
    }
}
