/*
 * Adapts one Android account to the eprint client's AuthAccount interface. Registration flags,
 * token, token secret, verifier, user tag and the generated PIN are kept as string user data on
 * that account through the AccountManager. Client id, platform, OS version, app version, screen
 * size and language are computed on each call instead. EprintAccounts creates instances only after
 * finding an account of its type, so every read and write targets an account that existed at
 * lookup time. Booleans are stored as "true"/"false" text, and a missing value reads as false.
 */
package com.hp.android.print.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.hp.android.print.EprintApplication;
import com.hp.eprint.client.AuthAccount;

import java.util.Locale;

public class EprintAccountDataStore implements AuthAccount {

    /**
     * Both keys are public; hasRegistration returns true if either one holds "true".
     */
    public static final String REGISTERED_UNIFIED_KEY = "registered_unified";
    public static final String REGISTERED_KEY = "registered";

    private static final String TOKEN_KEY = "token";
    private static final String TOKEN_SECRET_KEY = "tokenSecret";
    private static final String VERIFIER_KEY = "verifier";
    private static final String USER_TAG_KEY = "userTag";
    private static final String PIN_KEY = "pin";

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String PLATFORM = "android";

    private final AccountManager accountManager;
    private final Account account;
    private final Context context;

    public EprintAccountDataStore(final AccountManager accountManager, final Account account, final Context context) {
        this.accountManager = accountManager;
        this.account = account;
        this.context = context;
    }

    private void setUserData(String key, String value) {
        accountManager.setUserData(account, key, value);
    }

    /**
     * Missing data reads as false, and Boolean.parseBoolean also yields false for any text other
     * than a case-insensitive "true".
     */
    private boolean getBooleanUserData(String key) {
        String userData = getUserData(key);

        boolean result = false;

        if (userData != null) {
            result = Boolean.parseBoolean(userData);
        }

        return result;
    }

    private String getUserData(String key) {
        return accountManager.getUserData(account, key);
    }

    @Override
    public String getUsername() {
        return getAccountName();
    }

    @Override
    public void setUserTag(String userTag) {
        setUserData(USER_TAG_KEY, userTag);
    }

    public void setRegisteredUnified(boolean value) {
        setUserData(REGISTERED_UNIFIED_KEY, String.valueOf(value));
    }

    @Override
    public String getClientId() {
        return CLIENT_ID;
    }

    @Override
    public void setVerifier(final String verifier) {
        setUserData(VERIFIER_KEY, verifier);
    }

    @Override
    public String getPlatform() {
        return PLATFORM;
    }

    @Override
    public void setToken(String token) {
        setUserData(TOKEN_KEY, token);
    }

    @Override
    public String getOsVersion() {
        // Any character other than a letter, digit, underscore, whitespace, dot or hyphen becomes
        // an underscore, e.g. "7.1.2" stays as it is while "8.1+" becomes "8.1_".
        return Build.VERSION.RELEASE.replaceAll("[^\\w\\d\\s\\.-]", "_");
    }

    @Override
    public void setTokenSecret(final String tokenSecret) {
        setUserData(TOKEN_SECRET_KEY, tokenSecret);
    }

    @Override
    public String getPin() {
        // generate the pin once and keep it in the account data
        String pin = getUserData(PIN_KEY);
        // Only the first call on an account computes the PIN; each build property adds its length
        // mod 10, so a 7-character BOARD adds 7 and a 12-character MODEL adds 2, giving 15 digits
        // in all from the prefix plus 13 properties.
        if (pin == null) {
            // "35" followed by one digit per build property length
            pin = "35"
                    + Build.BOARD.length() % 10
                    + Build.BRAND.length() % 10
                    + Build.CPU_ABI.length() % 10
                    + Build.DEVICE.length() % 10
                    + Build.DISPLAY.length() % 10
                    + Build.HOST.length() % 10
                    + Build.ID.length() % 10
                    + Build.MANUFACTURER.length() % 10
                    + Build.MODEL.length() % 10
                    + Build.PRODUCT.length() % 10
                    + Build.TAGS.length() % 10
                    + Build.TYPE.length() % 10
                    + Build.USER.length() % 10
            ;

            // Saving here makes later calls return the same text; the value is lost when the
            // account is removed.
            setUserData(PIN_KEY, pin);
        }
        return pin;
    }

    // intentionally ignored
    @Override
    public void setPin(String pin) {
        return;
    }

    @Override
    public String getAppVersion() {
        return EprintApplication.getVersionName();
    }

    @Override
    public String getScreenResolution() {
        final WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        // Width then height in pixels as reported by the default display, e.g. "1080x1920"; the
        // two swap when the screen is rotated.
        return display.getWidth() + "x" + display.getHeight();
    }

    @Override
    public String getLanguage() {
        // ISO language code of the current default locale, such as "en", read fresh on every call.
        return Locale.getDefault().getLanguage();
    }

    // not provided
    @Override
    public String getDeviceInfo() {
        return null;
    }

    @Override
    public String getUserTag() {
        return getUserData(USER_TAG_KEY);
    }

    @Override
    public String getVerifier() {
        return getUserData(VERIFIER_KEY);
    }

    @Override
    public String getToken() {
        return getUserData(TOKEN_KEY);
    }

    @Override
    public String getTokenSecret() {
        return getUserData(TOKEN_SECRET_KEY);
    }

    // not provided
    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public boolean hasRegistration() {
        // Same test EprintAccounts.isRegistered applies: either flag set counts as registered.
        return isRegisteredUnified() || isRegistered();
    }

    public boolean isRegisteredUnified() {
        return getBooleanUserData(REGISTERED_UNIFIED_KEY);
    }

    public boolean isRegistered() {
        return getBooleanUserData(REGISTERED_KEY);
    }

    public String getAccountName() {
        // The account name also serves as the username reported through getUsername.
        return account.name;
    }

}
