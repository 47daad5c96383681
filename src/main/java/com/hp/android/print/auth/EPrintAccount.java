/*
 * Exposes the single E-Print account stored in Android's AccountManager as the client information
 * the remote service needs. Every token, verifier, user tag, PIN and registration flag is kept as
 * account user data through getData and setData. Those values therefore persist with the account
 * and disappear when it is removed. Registration is tracked under two keys: setRegistered writes
 * only the unified key, while isActivated accepts either one. Device facts such as OS version,
 * screen size and language are read live on each call rather than stored.
 */
package com.hp.android.print.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.hp.android.print.EprintApplication;
import com.hp.eprint.remote.RemoteClientInfo;

import java.util.Locale;

public class EPrintAccount implements RemoteClientInfo {

    private static final String KEY_CLOUD_TOKEN_SECRET = "tokenSecret";
    private static final String KEY_CLOUD_VERIFIER = "verifier";
    private static final String KEY_CLOUD_TOKEN = "token";
    private static final String KEY_PPL_USER_TAG = "userTag";
    private static final String KEY_PPL_PIN = "pin";
    /**
     * Public so other code can refer to the same user-data keys; the home-and-business key is only
     * read here, never written.
     */
    public static final String KEY_REGISTERED_HOME_AND_BIZ = "registered";
    public static final String KEY_REGISTERED_UNIFIED = "registered_unified";
		
    private static final String MAKE_AND_MODEL = "android";
    private static final String APP_ID = "YOUR_APP_ID";

    private final AccountManager mAccountManager;
    private final Account mAccount;
    private final Context mContext;

    public EPrintAccount(AccountManager accountManager, Account account, Context context) {
        mAccountManager = accountManager;
        mAccount = account;
        mContext = context;
    }

    public String getName() {
        return mAccount.name;
    }

    public String getToken() {
        return getData(KEY_CLOUD_TOKEN);
    }

    public void setToken(String token) {
        setData(KEY_CLOUD_TOKEN, token);
    }

    public String getTokenSecret() {
        return getData(KEY_CLOUD_TOKEN_SECRET);
    }

    public void setTokenSecret(String tokenSecret) {
        setData(KEY_CLOUD_TOKEN_SECRET, tokenSecret);
    }

    public String getVerifier() {
        return getData(KEY_CLOUD_VERIFIER);
    }

    public void setVerifier(String verifier) {
        setData(KEY_CLOUD_VERIFIER, verifier);
    }

    public boolean isRegistered() {
        return getStoredBoolean(KEY_REGISTERED_UNIFIED);
    }

    public void setRegistered(boolean registered) {
        // Stored as the text "true" or "false", which getStoredBoolean parses back.
        setData(KEY_REGISTERED_UNIFIED, String.valueOf(registered));
    }

    public boolean isRegisteredFromHB() {
    	return getStoredBoolean(KEY_REGISTERED_HOME_AND_BIZ);
    }

    
    private boolean getStoredBoolean(String key) {
        String registered = getData(key);
        // A missing value counts as false, and Boolean.parseBoolean yields true only for "true" in
        // any letter case, so any other stored text also reads as false.
        return (registered != null) ? Boolean.parseBoolean(registered) : false;
    }

    private String getData(String key) {
        return mAccountManager.getUserData(mAccount,key);
    }

    private void setData(String key,String value) {
        mAccountManager.setUserData(mAccount,key,value);
    }

    @Override
    public String getUserTag() {
        return getData(KEY_PPL_USER_TAG);
    }

    @Override
    public void setUserTag(String userTag) {
        setData(KEY_PPL_USER_TAG,userTag);
    }

    @Override
    public String getEmailAddress() {
        return getName();
    }

    @Override
    public String getAppId() {
        return APP_ID;
    }

    @Override
    public String getMakeAndModel() {
        return MAKE_AND_MODEL;
    }

    @Override
    public String getOsVersion() {
        // Each character that is not a word character, whitespace, dot or hyphen becomes an
        // underscore, e.g. "7.1 (beta)" turns into "7.1 _beta_".
        return Build.VERSION.RELEASE.replaceAll( "[^\\w\\d\\s\\.-]","_" );
    }

    @Override
    public String getPin() {
        String pin = getData(KEY_PPL_PIN);
        // Each appended term is a length modulo 10, hence a single digit, so the PIN is always the
        // two leading characters plus 13 digits; a BRAND of length 6 contributes "6".
        if (pin == null) {
        	// device-specific pin built from the lengths of the build properties
        	pin = ("35"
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
    			+ Build.USER.length() % 10);
            
            // Persisting the first computed PIN means later calls return it unchanged even if the
            // build properties differ afterwards.
            setData(KEY_PPL_PIN, pin);
        }

        return pin;
    }

    @Override
    public String getVersion() {
        return EprintApplication.getVersionName();
    }

    @Override
    public String getScreenSize() {
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Pixel width and height of the default display at call time, e.g. "1080x1920"; the order
        // follows the current rotation.
        return display.getWidth()+"x"+display.getHeight();
    }

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

	@Override
	public String getApiVersion() {
		return null;
	}

	public boolean isActivated() {
        // True when either registration flag is set, the same test isDefaultAccountRegistered
        // applies.
        return isRegistered() || isRegisteredFromHB();
	}
}
