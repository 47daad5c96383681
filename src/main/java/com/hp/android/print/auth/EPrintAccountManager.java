/*
 * Static helpers that create, look up and remove the E-Print account in Android's AccountManager
 * and wrap it as an EPrintAccount. Only the first account of TYPE is ever treated as the default.
 * Every query builds a fresh EPrintAccount around it, so nothing is cached between calls.
 * Registration state is derived from the token and the two registration flags that EPrintAccount
 * stores. resetAppData ties these together for sign-out: it clears preferences, cookies and stored
 * printers before removing the account and cancelling the activation notification.
 */
package com.hp.android.print.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.printer.AddedPrinterList;
import com.hp.android.print.printer.LastUsedPrinter;
import com.hp.android.print.registration.PinRegistrationActivity;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.StorageManager;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class EPrintAccountManager {

    /** Type identifier of an/the E-Print account in the Android {@code AccountManager}. */
    public static final String TYPE = "com.hp.eprint";
    private static final String TAG = EPrintAccountManager.class.getName();
    /**
     * Upper bound for the blocking wait in removeAccountIfExists; when it passes, the future
     * reports a timeout, which is logged as a cancellation.
     */
    private static final int ACCOUNT_REMOVAL_TIMEOUT_IN_SECS = 5;

    public static EPrintAccount createAccount( Context context,String email ) {
        Account account = new Account(email, TYPE);
        AccountManager accountManager = getManager(context);
        // addAccountExplicitly returns false when the account cannot be added, for example when
        // one with this name and type already exists; the method then returns null.
        boolean added = accountManager.addAccountExplicitly(account,null,null);
        EPrintAccount ePrintAccount = null;
        if (added) {
            // getDefaultAccount returns the first account of TYPE, which is the new one when it is
            // the only such account.
            ePrintAccount = getDefaultAccount(context);
            ePrintAccount.setRegistered(false);//ensure default = false
        }
        return ePrintAccount;
    }

    public static AccountManagerFuture<Bundle> requestAccountCreation(Activity context) {
        return requestAccountCreation(context, null, false);
    }
    
    public static AccountManagerFuture<Bundle> requestAccountCreation(Activity context, String verifier, boolean variationCloudPages) {
    	AccountManagerFuture<Bundle> result = null;
    	
    	Bundle extraData = new Bundle();
        // These extras reach the authenticator's addAccount handling; the verifier is only
        // included when supplied.
        if (verifier != null) {
            extraData.putString("verifier", verifier);
        }
        
        extraData.putBoolean("HasShadowBackground", variationCloudPages);
        
    	// Restricted profiles get an error dialog and an analytics page hit instead of an account
    	// request, and the method returns null, so callers must handle a null future.
    	if(EprintApplication.isRestrictedProfile()){   	
	   	    //We need to show a pop up to the user saying to him that couldn't be registered because the tablet belonge to a restrictedProfile.
	   	    UiUtils.showSimpleDialog(context, R.string.cOops,  context.getString(R.string.cDescriptionMessageRestrictedProfile), null);  

	   	    Intent trackPageIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_ERROR_RESTRICTED_PROFILE);
	   	    context.startService(trackPageIntent);	
    	} else {    		
    		AccountManager accountManager = getManager(context);
    		// Passing the activity lets AccountManager start the authenticator's own screen; the
    		// returned future completes when that flow ends.
    		result = accountManager.addAccount(TYPE, null, null, extraData, context, null, null);
    	}
    	
    	return result;
    }

    @SuppressWarnings("deprecation")
    public static boolean removeAccountIfExists( Context context ) {
        try {
            Account account = getDefaultAccount(getManager(context));
            if (account == null) {
                // Having no account to remove counts as success.
                return true;
            }

            AccountManagerFuture<Boolean> result = getManager(context).removeAccount(account, null, null);
            // Blocks the calling thread for up to ACCOUNT_REMOVAL_TIMEOUT_IN_SECS seconds.
            boolean removed = result.getResult(ACCOUNT_REMOVAL_TIMEOUT_IN_SECS, TimeUnit.SECONDS);
            if(removed ){
                // The broadcast is sent only after a confirmed removal.
                context.sendBroadcast( new Intent("com.hpeprint.intent.action.ACCOUNT_REMOVED") );
            }
            return removed;
        } catch ( OperationCanceledException e ) {
            Log.e(TAG, "Account removal operation canceled or timed out.", e);
        } catch ( AuthenticatorException e ) {
            Log.e(TAG, "Authenticator error during account removal.", e);
        } catch ( IOException e ) {
            Log.e(TAG, "IO error during account removal.",e);
        }

        // Any cancellation, timeout, authenticator error or IO error is logged and reported as not
        // removed.
        return false;
    }

    public final static EPrintAccount getDefaultAccount(Context context){
        AccountManager manager = getManager(context);
        Account account = getDefaultAccount(manager);
        return account == null? null: new EPrintAccount(manager, account, context);
    }

    public static String getDefaultAccountEmail(Context context){
        EPrintAccount defaultAccount = getDefaultAccount(context);
        return ( defaultAccount == null )? null: defaultAccount.getName();
    }

    public static boolean isDefaultAccountRegistered( Context context ){
        EPrintAccount account = getDefaultAccount( context );
        // Either flag marks the account as registered; with no account the answer is false.
        return ( account != null && (account.isRegistered() || account.isRegisteredFromHB()) );
    }

    public static boolean isDefaultAccountRegistrationPending( Context context ){
        EPrintAccount account = getDefaultAccount( context );
        // Pending means a token has been saved but neither registration flag is true yet; with no
        // account the answer is false.
        return account != null && !TextUtils.isEmpty(account.getToken()) && !(account.isRegistered() || account.isRegisteredFromHB());
    }

    private static AccountManager getManager(Context context) {
        return AccountManager.get(context);
    }

    private static Account getDefaultAccount(AccountManager manager) {
        Account accounts[]      = manager.getAccountsByType( TYPE );
        // Several accounts of this type may exist; only the first one returned is used, and an
        // empty or null array yields null.
        return ( accounts == null || accounts.length == 0 )? null: accounts[0];
    }

    public static void resetAppData(Context context) {

        final SharedPreferences preferences = EprintApplication.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        
        //When user proceeds to unregister action clear last browsed url preference
		editor.putString("PREF_LAST_BROWSED_URL", "");
 		
        // Remove all cookies
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
	
        // Set flag in shared prefs to indicate we cleared cookies
        editor.putBoolean("CLEAR_COOKIES", true);
        editor.putString( "HISTORY_PREFS", "" );

        editor.putBoolean( "WEB_BIG_PAGE_TO_PRINT", false );

        // commit writes the preference changes synchronously, before any account removal starts.
        editor.commit();

		SharedPreferences analyticsSettings = EprintApplication.getAppContext().getSharedPreferences("ANALYTICS_SERVICE", Context.MODE_PRIVATE);
		StorageManager.delete(LastUsedPrinter.class);
		StorageManager.delete(AddedPrinterList.class);
		// Each analytics setting is committed by its own editor, synchronously.
		analyticsSettings.edit().putBoolean("trackingEnabled", false).commit();
		analyticsSettings.edit().putBoolean("alwaysAskForNfc", true).commit();

        // Runs near the end and may block for up to the removal timeout; its result is not
        // checked, and the notification is cancelled either way.
        removeAccountIfExists(EprintApplication.getAppContext());
        PinRegistrationActivity.cancelActivationNotification();
    }

}
