/*
 * Base class for account registration screens, built on AccountAuthenticatorActivity. It wraps the
 * context for Calligraphy fonts and sets up DialogUtils and AccountManager in onCreate, so
 * subclasses must call super.onCreate before they use accountManager. It builds the server-error
 * and no-connection dialogs through the old onCreateDialog mechanism, with Retry routed to the
 * subclass's startRegistration. Helpers pack the account result for the authenticator and register
 * local broadcast receivers.
 */
package com.hp.android.print.registration;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.client.AuthAccount;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class AbstractRegistrationActivity extends AccountAuthenticatorActivity {
    /**
     * Dialog id handled by onCreateDialog; it must not clash with
     * UiUtils.DIALOG_NO_CONNECTION_ERROR_ID or with ids used by subclasses.
     */
    protected static final int DIALOG_SERVER_ERROR = 4656;
    protected AccountManager accountManager;
    protected TextView activateButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case DIALOG_SERVER_ERROR: {
                // The analytics page intent is sent when the dialog is built, and onCreateDialog
                // does not run again on later showDialog calls for the same id.
                startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_REACH_SERVER));
                // The Retry button calls the subclass's startRegistration(); Cancel only dismisses, leaving
                // the activity open.
                dialog = DialogUtils.createChoiceDialog(this, R.string.cOops, R.string.cWeCouldntReachServer, R.string.cRetry,
                        R.string.cCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startRegistration();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            }
            // This dialog only shows a message and offers no retry.
            case UiUtils.DIALOG_NO_CONNECTION_ERROR_ID: {
                startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_NO_INTERNET_CONNECTION));
                dialog = DialogUtils.createMessageDialog(this, R.string.cNoInternetConnectionCheckSettings);
                break;
            }
            default:
                // Other ids fall through to the platform default, so subclasses can add their own
                // dialog ids by overriding this method and calling super.
                dialog = super.onCreateDialog(id);

        }

        return dialog;
    }

    /**
     * Puts accountId under KEY_ACCOUNT_NAME and the authToken argument under KEY_ACCOUNT_TYPE; it
     * is final so every subclass returns the same Bundle layout to the AccountManager caller.
     */
    protected final void setAccountResult(String accountId, String authToken) {
        Bundle result = new Bundle();

        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountId);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, authToken);

        super.setAccountAuthenticatorResult(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogUtils.initialize(this);

        accountManager = AccountManager.get(this);
    }


    protected AuthAccount getRegistrationService() {
        return EprintAccounts.getAccountStore((Context) this);
    }

    protected String getAccountType() {
        return EprintAccounts.getAccountName(this);
    }

    /**
     * Receivers registered here get only in-app broadcasts from LocalBroadcastManager; each one
     * must be passed to unregisterLocalReceiver.
     */
    protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    protected void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    protected abstract void startRegistration();
}
