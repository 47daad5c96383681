/*
 * Keeps one user's username and a second protected string in a SecureStorage. Each field has a
 * fixed prefix, and the user key is appended to it, so several users can share one storage without
 * their keys clashing. Every getter, setter and clear call passes straight to the storage with the
 * matching derived key.
 */
package app.secure.storage;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

public class CredentialStore {
    public static final String DEFAULT_USER_DATA_KEY = "DEFAULT_USER_DATA_KEY";

    private static final String TAG = RsaSecureStorage.class.getSimpleName();

    /**
     * Suffix for both derived keys. A null user key gives keys ending in "null", as Java string
     * concatenation does.
     */
    private String userKey;

    private static final String REMEMBER_ME_KEY_NAME = "REMEMBER_ME_KEY";

    private static final String USERNAME_SUB_KEY_PREFIX = "USERNAME_SUB_KEY_";
    private static final String SECURED_STRING_SUB_KEY_PREFIX = "SECURED_STRING_SUB_KEY_";

    private SecureStorage storage;

    public CredentialStore(@NonNull SecureStorage storage, String userKey) {
        this.storage = storage;

        this.userKey = userKey;
    }

    private String usernameKey() {
        // For user key "bob" this gives "USERNAME_SUB_KEY_bob".
        return USERNAME_SUB_KEY_PREFIX + this.userKey;
    }

    private String securedStringKey() {
        return SECURED_STRING_SUB_KEY_PREFIX + this.userKey;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public ProtectedString getUsername() {
        return storage.get(usernameKey());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean setUsername(@NonNull ProtectedString value) {
        return storage.put(usernameKey(), value);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public ProtectedString getSecuredString() {
        return storage.get(securedStringKey());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean setSecuredString(@NonNull ProtectedString value) {
        return storage.put(securedStringKey(), value);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void clearUsername() {
        storage.remove(usernameKey());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void clearSecuredString() {
        storage.remove(securedStringKey());
    }

    /**
     * Halves the count that clearAll returns, using integer division, so 5 removed entries give 2
     * and 1 entry gives 0.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int clearAllUsers() {
        // each user has a username and a secured string entry
        return storage.clearAll() / 2;
    }

    public boolean isStorageAvailable() {
        return storage.isAvailable();
    }

    /**
     * Returns only the fixed name; no storage lookup happens.
     */
    public String getRememberMeKey() {
        return REMEMBER_ME_KEY_NAME;
    }

}
