package com.hp.android.print.cloudproviders.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudAccount;
import com.hp.android.print.cloudproviders.CloudAuthCallback;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.ActivityTracker;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity to handle adding Facebook Accounts.
 */
public class CloudFacebookAccountActivity extends FragmentActivity {
    private static final String TAG = CloudFacebookAccountActivity.class.getCanonicalName();

    /**
     * Network failures are told apart by this exact message text.
     */
    private static final String NO_NETWORK_ERROR = "net::ERR_ADDRESS_UNREACHABLE";

    private FacebookLoginHelper loginHelper;
    /**
     * -1 means no error dialog has been shown; any value above zero is a string resource to show
     * again after the activity is recreated.
     */
    private int errorMessageId = -1;

    private final CloudAuthCallback accountCallback = new CloudAuthCallback() {
        @Override
        public void onAuthSuccess(CloudAccount account) {
            onAccountAdded(account);
        }

        @Override
        public void onAuthError(Throwable t) {
            onAccountError(t);
        }
    };

    // ----------------------------------------------------------------------
    // UI Helpers
    // ----------------------------------------------------------------------

    /**
     * Show a dialog with the given error message.
     *
     * @param messageId
     *            the string resource with the error message.
     */
    private void showErrorDialog(int messageId) {
        DialogUtils.showErrorDialog(CloudFacebookAccountActivity.this, messageId, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the dialog always ends the activity, with no result set.
                finish();
            }
        }).show();
    }

    // ----------------------------------------------------------------------
    // Facebook API Callback Handlers
    // ----------------------------------------------------------------------

    /**
     * The account was created from the Facebook profile. Return its provider to the caller and finish.
     *
     * @param account
     *            the new account.
     */
    private void onAccountAdded(CloudAccount account) {
        Intent result = new Intent();
        // Only the provider goes back to the caller, not the credentials.
        result.putExtra("CLOUD_ADD_PROVIDER", account.provider);

        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Something went wrong in the account addition process. Show an error dialog.
     *
     * @param t
     *            the error, may be null.
     */
    private void onAccountError(Throwable t) {
        // Skips the dialog when the activity is no longer running, since it could not be shown.
        if (ActivityTracker.isRunning(this)) {
            // A null throwable always maps to the generic error message.
            errorMessageId = (t != null && NO_NETWORK_ERROR.equals(t.getMessage()))
                    ? R.string.cNoInternetConnectionCheckSettings : R.string.cGenericError;
            showErrorDialog(errorMessageId);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        // loginHelper is only set when no saved error was found, so results arriving during the
        // error-dialog path would throw here.
        loginHelper.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.onDestroy(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (savedInstanceState != null) {
            errorMessageId = savedInstanceState.getInt(TAG + "-ErrorMessageId", -1);
        } else {
            errorMessageId = -1;
        }

        // A saved error shows the dialog again instead of starting a second login.
        if (errorMessageId > 0) {
            Logger.info(TAG, "Presenting the error dialog");
            // An error was already shown before the activity was recreated,
            // so show the error dialog again

            showErrorDialog(errorMessageId);
        } else {
            Logger.info(TAG, "Logging in to FaceBook");
            loginHelper = new FacebookLoginHelper(this);
            loginHelper.startLogin(accountCallback);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save error message id in case the activity is recreated
        outState.putInt(CloudFacebookAccountActivity.TAG + "-ErrorMessageId", errorMessageId);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onStop(this);
    }
}
