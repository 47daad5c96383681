/*
 * Plugs the app into the Android account framework for its eprint account type. When the system
 * asks to add an account, it answers with an Intent for one of two registration screens. The
 * screen is chosen by whether EprintAccounts reports a registration as pending, and the caller's
 * verifier and shadow-background flag are passed on to it. updateCredentials adds a given account
 * directly with the options as its user data. getAccountRemovalAllowed keeps the framework's
 * default answer, but when removal goes ahead it clears the activation notification and sends a
 * local broadcast. The other callbacks return null.
 */
package com.hp.android.print.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.hp.android.print.registration.EmailRegistrationActivity;
import com.hp.android.print.registration.PinRegistrationActivity;
import com.hp.android.print.utils.Logger;

public class EprintAccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Options key shared with EprintAccounts.addAccountWithVerifier and reused as the Intent extra
     * name, so the verifier reaches PinRegistrationActivity under the same key.
     */
    public static final String VERIFIER_EXTRA = "verifier";

    private static final String PACKAGE_NAME = EprintAccountAuthenticator.class.getPackage().getName();
    /**
     * Built from this class's package, so the action reads
     * com.hp.android.print.auth.action.ACCOUNT_REMOVED_EXTERNALLY; it is sent only through
     * LocalBroadcastManager, so only receivers registered in this process get it.
     */
    public static final String ACCOUNT_REMOVED_ACTION = PACKAGE_NAME + ".action.ACCOUNT_REMOVED_EXTERNALLY";

    private static final String TAG = EprintAccountAuthenticator.class.getName();

    private final Context context;

    public EprintAccountAuthenticator(final Context context) {
        super(context);

        this.context = context;
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        // not provided
        return null;
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
                             final String authTokenType,
                             final String[] requiredFeatures, final Bundle options) {

        Logger.info(TAG, "Authenticator addAccount() called.");

        String verifier = null;
        boolean hasShadowBackground = false;
        // options may be null when the add request carries no extras; both values then keep their
        // defaults of null and false.
        if (options != null) {
            verifier = options.getString(VERIFIER_EXTRA, null);
            hasShadowBackground = options.getBoolean("HasShadowBackground", false);
        }

        final Intent intent;

        // A stored token with neither registered flag set means step 1 has finished, so the user
        // resumes at PIN entry instead of starting over at the email screen.
        if (EprintAccounts.isRegistrationPending(context)) {
            Logger.info(TAG, "Registration is pending, start step 2.");

            intent = new Intent(context, PinRegistrationActivity.class);
            intent.putExtra("HasShadowBackground", hasShadowBackground);
            if (verifier != null) {
                Logger.info(TAG, "Registration verifier is: " + verifier);
                intent.putExtra(VERIFIER_EXTRA, verifier);
            }
        } else {
            Logger.info(TAG, "Registration has not started, start step 1.");

            intent = new Intent(context, EmailRegistrationActivity.class);
            intent.putExtra("HasShadowBackground", hasShadowBackground);
        }

        // Handing the response to the activity lets it deliver the final result, or a cancel, back
        // to whoever called AccountManager.addAccount.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        // Returning KEY_INTENT instead of account name and type tells the AccountManager to start
        // that activity; the account itself is created later by the registration flow.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
            final Bundle options) {
        // not provided
        return null;
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) {
        // not provided
        return null;
    }

    @Override
    public String getAuthTokenLabel(final String usage) {
        // not provided
        return null;
    }

    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
            final String[] features) {
        // not provided
        return null;
    }

    /**
     * Adds the account explicitly with the given options and returns its name and type.
     */
    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
            final String authTokenType, final Bundle options) {

        // The returned boolean is not checked, so the reply below is built the same way whether or
        // not the account was actually added.
        AccountManager.get(context).addAccountExplicitly(account, null, options);

        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putSerializable(AccountManager.KEY_ACCOUNT_TYPE, EprintAccounts.ACCOUNT_TYPE);
        return result;
    }

    @Override
    public Bundle getAccountRemovalAllowed(final AccountAuthenticatorResponse response, final Account account)
            throws NetworkErrorException {

        // The base class answers with KEY_BOOLEAN_RESULT true; its bundle is returned untouched,
        // so this override adds side effects but never changes the decision.
        final Bundle bundle = super.getAccountRemovalAllowed(response, account);

        // Side effects run only for a definite yes: a bundle with KEY_INTENT means the user still
        // has to be asked, and a false or missing result means the account stays.
        if (bundle != null && bundle.containsKey(AccountManager.KEY_BOOLEAN_RESULT)
                && !bundle.containsKey(AccountManager.KEY_INTENT)
                && bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
            PinRegistrationActivity.cancelActivationNotification();

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACCOUNT_REMOVED_ACTION));
        }

        return bundle;
    }

}
