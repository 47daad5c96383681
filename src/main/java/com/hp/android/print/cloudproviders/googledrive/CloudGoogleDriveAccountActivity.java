/*
 * Lets the user pick a Google account and confirms that the account can reach Drive before
 * returning a result to the caller. onCreate calls requestAuthorization. That method shows a Play
 * Services error dialog, asks for the GET_ACCOUNTS permission, or opens the account picker. Those
 * screens answer through onActivityResult and onRequestPermissionsResult, which lead on to
 * pickAccount or updateUser. updateUser stores the name and starts AccountLookupTask, which reads
 * the Drive root folder. Success ends in authorizeAccount, which sets RESULT_OK. A recoverable
 * auth error opens a consent screen, and its result re-runs updateUser with the stored
 * accountName. Failures either finish the activity directly or go through showError, whose dialog
 * finishes it when dismissed.
 */
package com.hp.android.print.cloudproviders.googledrive;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.hp.android.print.PageChangeListener;
import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudManager;
import com.hp.android.print.cloudproviders.CloudProviderType;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.eprint.utils.AndroidUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CloudGoogleDriveAccountActivity extends FragmentActivity {

    private static final String TAG = CloudGoogleDriveAccountActivity.class.getSimpleName();

    /**
     * Each screen started for a result has its own code, so onActivityResult can tell which one is
     * answering.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_RECOVER_AUTH = 1002;
    private static final int REQUEST_PLAY_SERVICES = 1001;

    private ProgressBar progressBar;
    /**
     * The running lookup is kept so onDestroy can cancel it.
     */
    private AccountLookupTask accountTask;

    private PermissionHelper permissionHelper;

    /**
     * Keeps the chosen name after the lookup task ends, so the REQUEST_RECOVER_AUTH result can
     * retry the same account once the user grants access.
     */
    private String accountName;

    /**
     * The resolution dialog reports back as REQUEST_PLAY_SERVICES; cancelling it ends the
     * activity.
     */
    private void showPlayServicesErrorDialog(final int errorCode) {
        GoogleApiAvailability.getInstance().getErrorDialog(this, errorCode, REQUEST_PLAY_SERVICES,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        finish();
                    }
                }).show();
    }

    /**
     * Each call starts a new lookup and overwrites accountTask without cancelling the previous
     * task.
     */
    private void updateUser(final String name) {
        Logger.info(TAG, ":: onUpdateUser ::");
        accountName = name;
        accountTask = new AccountLookupTask(name);
        accountTask.execute();
    }

    private void showError() {
        Logger.info(TAG, ":: onError ::");
        // The dialog is shown only while ActivityTracker reports this activity as running;
        // otherwise nothing is shown and the activity is not finished here.
        if (ActivityTracker.isRunning(this)) {
            DialogUtils.showErrorDialog(CloudGoogleDriveAccountActivity.this, R.string.cGenericError,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialogInterface) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Builds a credentials map with the single ACCOUNT_USERNAME key, the same key
     * GoogleDriveAccount reads, and hands that account to CloudManager's logout. It then returns
     * RESULT_OK with CLOUD_ADD_PROVIDER set to GOOGLE_DRIVE.
     */
    private void authorizeAccount(final String accountName) {
        Logger.info(TAG, ":: onAuthorizeAccount ::");

        final Map<String, Object> credentials = new HashMap<>();
        credentials.put("ACCOUNT_USERNAME", accountName);
        CloudManager.getInstance().logout(new GoogleDriveAccount(credentials));

        final Intent resultData = new Intent();
        resultData.putExtra("CLOUD_ADD_PROVIDER", CloudProviderType.GOOGLE_DRIVE);
        setResult(RESULT_OK, resultData);
        finish();
    }

    private void requestAuthorization() {
        Logger.info(TAG, ":: requestAuthorization ::");
        // Play Services is checked first because the account picker and the Drive client both go
        // through it.
        if (AndroidUtils.isGooglePlayServicesAvailable(this)) {
            if (PermissionHelper.checkPermission(Manifest.permission.GET_ACCOUNTS)) {
                pickAccount();
            } else {
                requestAccountsPermission();
            }
        } else {
            final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
            // Only errors the user can resolve get a dialog; any other status leaves no way
            // forward, so the activity closes.
            if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
                showPlayServicesErrorDialog(connectionStatusCode);
            } else {
                finish();
            }
        }
    }

    private void requestAccountsPermission() {
        // The answer arrives in onRequestPermissionsResult, where the helper's listener either
        // opens the picker or finishes. An analytics page event records the request.
        getPermissionHelper().requestPermission(Manifest.permission.GET_ACCOUNTS, R.string.cAccessGetAccounts, 11);
        startService(AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ACCOUNTS_PERMISSION_REQUEST));
    }

    private void pickAccount() {
        // The picker shows only Google accounts, and the true argument makes it prompt even when
        // the device has a single account.
        final String[] accountTypes = new String[]{"com.google"};
        final Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, true, null, null, null, null);
        startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Created lazily because onStop clears the field; a restarted activity gets a fresh helper
     * here.
     */
    private PermissionHelper getPermissionHelper() {
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper(this);
        }
        return permissionHelper;
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        // Wraps the base context with Calligraphy so the layout's custom fonts apply.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled or empty pick closes the activity; a successful pick whose extras
                // lack an account name is ignored.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    final String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (name != null) {
                        updateUser(name);
                    }
                } else {
                    finish();
                }
                break;
            case REQUEST_PLAY_SERVICES:
                // Once Play Services is resolved, the flow goes straight to the account picker.
                if (resultCode == RESULT_OK) {
                    pickAccount();
                } else {
                    finish();
                }
                break;
            case REQUEST_RECOVER_AUTH:
                if (resultCode == RESULT_OK) {
                    // Consent was granted, so the lookup is retried for the stored account; a
                    // refusal shows the generic error.
                    updateUser(this.accountName);
                } else {
                    showError();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers with ActivityTracker, which the isRunning checks in showError and
        // onPostExecute consult.
        ActivityTracker.onCreate(this);
        setContentView(R.layout.activity_googledrive_auth);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        // The authorization flow starts on every creation.
        requestAuthorization();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityTracker.onDestroy(this);

        // cancel(true) interrupts the lookup; AsyncTask then calls onCancelled instead of
        // onPostExecute, and onCancelled finishes the activity.
        if (accountTask != null) {
            accountTask.cancel(true);
            accountTask = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Guards against empty arrays; only the first permission and its result are forwarded to
        // the helper.
        if ((permissions.length >= 1) && (grantResults.length >= 1)) {
            getPermissionHelper().onRequestPermissionsResult(requestCode, permissions[0], grantResults[0],
                    new PageChangeListener() {
                        @Override
                        public void onPermissionResult(final int requestCode, final boolean granted) {
                            if (granted) {
                                pickAccount();
                            } else {
                                finish();
                            }
                        }
                    });
        }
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

        // Dropped on stop; getPermissionHelper builds a new one when it is next needed.
        permissionHelper = null;
    }

    /**
     * Checks the account by reading the Drive root folder's metadata on a background thread.
     */
    private class AccountLookupTask extends AsyncTask<Void, Void, File> {

        private final String accountName;
        private final Drive drive;

        /**
         * Set when a consent screen was launched, so onPostExecute skips the error dialog and the
         * REQUEST_RECOVER_AUTH result drives the next step.
         */
        private boolean recoveryStarted;

        private AccountLookupTask(final String accountName) {
            this.accountName = accountName;
            // The Drive client is bound to this account name and built on the thread that creates
            // the task.
            this.drive = GoogleDriveUtils.createDriveService(CloudGoogleDriveAccountActivity.this.getApplicationContext(), this.accountName);
        }

        @Override
        protected File doInBackground(final Void... params) {
            Logger.info(TAG, ":: doInBackground ::");
            File result = null;
            try {
                // "root" names the user's top Drive folder; any non-null result shows the account
                // can read Drive.
                result = drive.files().get("root").execute();
            } catch (IOException io) {
                // Only recoverable auth errors open the consent screen, and never after
                // cancellation; other IOExceptions are only logged, and null is returned.
                if (io instanceof UserRecoverableAuthIOException && !isCancelled()) {
                    recoveryStarted = true;
                    startActivityForResult(((UserRecoverableAuthIOException)io).getIntent(), REQUEST_RECOVER_AUTH);
                }

                Logger.warning(TAG, io.getMessage(), io);
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            Logger.info(TAG, ":: onCancelled ::");
            // Cancellation comes from onDestroy, so the activity is closed.
            finish();
        }

        @Override
        protected void onPreExecute() {
            Logger.info(TAG, ":: onPreExecute ::");
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final File result) {
            Logger.info(TAG, ":: onPostExecute ::");
            if (ActivityTracker.isRunning(CloudGoogleDriveAccountActivity.this)) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            // Success needs both a result and no cancellation; a null result without a started
            // recovery shows the error dialog.
            if (result != null && !isCancelled()) {
                authorizeAccount(accountName);
            } else if (!recoveryStarted) {
                showError();
            }
        }
    }
}
