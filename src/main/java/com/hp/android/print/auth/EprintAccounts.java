/*
 * Static entry points for the app's single account of type com.hp.eprint. Each lookup asks the
 * AccountManager for accounts of that type, takes the first and wraps it in an
 * EprintAccountDataStore. A null store means there is no account, and the helpers turn that into
 * null or false. addAccountWithVerifier goes through AccountManager.addAccount, so the framework
 * calls EprintAccountAuthenticator, which picks the registration screen from
 * isRegistrationPending. createAccount adds the account directly, and removeAccount waits for the
 * framework's answer before broadcasting the change.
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
import android.os.Bundle;
import android.text.TextUtils;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class EprintAccounts {

    public static final String ACCOUNT_TYPE = "com.hp.eprint";

    private static final String TAG = EprintAccounts.class.getName();

    /**
     * With several accounts of this type, only the first in the array the AccountManager returns
     * is used; a null and an empty array both mean no account.
     */
    private static Account findAccount(final AccountManager accountManager) {

        final Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);

        final Account result;
        if (accounts == null || accounts.length == 0) {
            result = null;
        } else {
            result = accounts[0];
        }

        return result;
    }

    public static AccountManagerFuture<Bundle> addAccount(final Activity activity) {

        return addAccountWithVerifier(activity, null, false);
    }

    public static AccountManagerFuture<Bundle> addAccountWithVerifier(final Activity activity, final String verifier,
            final boolean hasShadowBackground) {

        final Bundle options = new Bundle();

        if (verifier != null) {
            options.putString(EprintAccountAuthenticator.VERIFIER_EXTRA, verifier);
        }
        options.putBoolean("HasShadowBackground", hasShadowBackground);

        final AccountManagerFuture<Bundle> accountManagerFuture;

        // On a profile that may not change accounts, the user sees an error dialog, an analytics
        // page view is recorded and null is returned, so callers must check for null before using
        // the future.
        if (EprintApplication.isAccountModificationRestricted()) {
            DialogUtils.showMessageDialog(activity, R.string.cOops, activity.getString(R.string.cDescriptionMessageRestrictedProfile),
                    null);
            accountManagerFuture = null;

            activity.startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_RESTRICTED_PROFILE));
        } else {
            final AccountManager accountManager = getAccountManager(activity);

            // Passing the activity lets the AccountManager start the Intent the authenticator
            // returns; with no callback or handler, the caller reads the outcome from the returned
            // future.
            accountManagerFuture = accountManager.addAccount(ACCOUNT_TYPE, null, null, options, activity, null, null);
        }

        return accountManagerFuture;
    }

    public static EprintAccountDataStore getAccountStore(final Context context) {

        final AccountManager accountManager = getAccountManager(context);

        final EprintAccountDataStore result;

        final Account account = findAccount(accountManager);

        if (account == null) {
            result = null;
        } else {
            result = new EprintAccountDataStore(accountManager, account, context);
        }

        return result;
    }

    public static EprintAccountDataStore createAccount(final Context context, final String accountName) {

        EprintAccountDataStore result = null;

        final Account account = new Account(accountName, ACCOUNT_TYPE);

        AccountManager accountManager = getAccountManager(context);
        // Returns false when the account already exists or cannot be added, and this method then
        // returns null.
        boolean success = accountManager.addAccountExplicitly(account, null, null);

        if (success) {
            // The store comes from the type lookup, which takes the first account of this type;
            // writing "false" records an explicit value instead of a missing key.
            result = getAccountStore(context);
            result.setRegisteredUnified(false);
        }

        return result;
    }

    public static boolean removeAccount(final Context context) {
        boolean success = false;

        try {
            final Account account = findAccount(getAccountManager(context));
            if (account == null) {
                // no account to remove
                success = true;

            } else {
                final AccountManagerFuture<Boolean> accountManagerFuture;
                accountManagerFuture = getAccountManager(context).removeAccount(account, null, null);
                // Blocks the calling thread for up to 5 seconds; a timeout surfaces as
                // OperationCanceledException, which is logged below and leaves success false.
                success = accountManagerFuture.getResult(5, TimeUnit.SECONDS);

                if (success) {
                    // System-wide broadcast, separate from the local ACCOUNT_REMOVED_EXTERNALLY
                    // broadcast the authenticator sends while the framework checks whether removal
                    // is allowed.
                    final Intent accountRemovedEvent = new Intent("com.hpeprint.intent.action.ACCOUNT_REMOVED");
                    context.sendBroadcast(accountRemovedEvent);
                }
            }

        } catch (OperationCanceledException e) {
            Logger.warning(TAG, "Account removal operation canceled or timed out.", e);
        } catch (AuthenticatorException e) {
            Logger.warning(TAG, "Authenticator error during account removal.", e);
        } catch (IOException e) {
            Logger.warning(TAG, "IO error during account removal.", e);
        }

        return success;
    }

    public static String getAccountName(final Context context) {
        EprintAccountDataStore accountStore = getAccountStore(context);

        String name = null;
        if (accountStore != null) {
            name = accountStore.getAccountName();
        }

        return name;
    }

    public static boolean isRegistered(final Context context) {
        EprintAccountDataStore accountStore = getAccountStore(context);

        boolean isRegistered = false;
        if (accountStore != null) {
            isRegistered = accountStore.isRegisteredUnified() || accountStore.isRegistered();
        }

        return isRegistered;
    }

    public static boolean isRegistrationPending(final Context context) {
        final EprintAccountDataStore account = getAccountStore(context);

        final boolean result;

        if (account != null) {
            // Pending means a token is stored but neither registered flag is set: no token gives
            // false, a token plus either flag gives false, and a token with both flags false or
            // missing gives true.
            result = !(TextUtils.isEmpty(account.getToken()) || account.isRegisteredUnified() || account
                    .isRegistered());
        } else {
            // With no account nothing is pending, so the authenticator starts at the email step.
            result = false;
        }
        return result;
    }

    private static AccountManager getAccountManager(final Context context) {
        return AccountManager.get(context);
    }
}
