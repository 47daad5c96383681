/*
 * Adds a Gmail account to the local account database through Google Play services OAuth.
 * refreshCredential starts the flow. startAuth checks Play services, then has the user pick an
 * account (requesting GET_ACCOUNTS first when needed), then runs FetchEmailTask, which reads the
 * account's address from the Gmail API and stores it. The host activity forwards onActivityResult
 * and onRequestPermissionsResult here, and each result resumes the flow by calling startAuth or
 * requestAccountPermission again with the shared credential. The task ends by setting the
 * activity's result and finishing it, or by showing an error dialog whose dismissal finishes it as
 * cancelled.
 */
package com.hp.android.print.email;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.PageChangeListener;
import com.hp.android.print.R;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.GmailAccount;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.eprint.utils.Config;
import com.hp.eprint.utils.InternetController;

import java.util.Arrays;
import java.util.HashMap;

public class GmailAuthHelper {
    private Activity activity;
    private GoogleAccountCredential credential;
    private final PermissionHelper permissionHelper;

    /**
     * The single OAuth scope requested by every credential built here.
     */
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/gmail.modify" };
    /** Service setting (default.properties) naming the Gmail API's root URL. */
    public static final String GMAIL_API_URL_KEY = "GMAIL_API_URL";
    /**
     * Request codes answered through onActivityResult; REQUEST_PERMISSION goes to the permission
     * helper instead.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_PLAY_SERVICES = 1001;
    private static final int REQUEST_RECOVER_AUTH = 1002;
    private static final int REQUEST_PERMISSION = 1003;
    /**
     * Static, so built services are shared by all instances for the life of the process, keyed by
     * the selected account name.
     */
    private static final HashMap<String, Gmail> serviceCache = new HashMap<>();

    /**
     * Keeps the activity for dialogs, results and finishing. The credential created here is the
     * one startAuth uses until refreshCredential replaces it.
     */
    public GmailAuthHelper(EmailProvidersActivity emailProvidersActivity) {
        this.activity = emailProvidersActivity;
        permissionHelper = new PermissionHelper(activity);
        credential = createCredential(activity);
    }

    public static GoogleAccountCredential createCredential(Context context) {
        return GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), Arrays.asList(SCOPES))
                        .setBackOff(new ExponentialBackOff());
    }

    public static Gmail buildGmailService(GoogleAccountCredential credential) {
        Gmail result;
        final String accountName = credential.getSelectedAccountName();
        // The first service built for a name is reused together with the credential it was built
        // with, so later credentials for that name are not used.
        if (serviceCache.containsKey(accountName)) {
            result = serviceCache.get(accountName);
        } else {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.jackson2.JacksonFactory jsonFactory = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance();

            // The API's root URL comes from the service settings (default.properties).
            result = new Gmail.Builder(transport, jsonFactory, credential)
                    .setApplicationName("ePrint")
                    .setRootUrl(Config.get(GMAIL_API_URL_KEY))
                    .build();
            serviceCache.put(accountName, result);
        }
        return result;
    }

    public static Gmail buildGmailServiceForAccount(String accountName) {
        // Uses the application context, so it can be called without an activity.
        GoogleAccountCredential credential = createCredential(EprintApplication.getAppContext());
        credential.setSelectedAccountName(accountName);
        return buildGmailService(credential);
    }

    public static Gmail getCachedService(String accountName) {
        // Returns null when no service has been built for the name.
        return serviceCache.get(accountName);
    }


    public class FetchEmailTask extends AsyncTask {
        private final String TAG = FetchEmailTask.class.getName();

        private Gmail service = null;
        private final GoogleAccountCredential credential;
        private Exception error = null;
        private final EmailAccountDao accountDb;
        /**
         * Dismissing any error dialog from this task finishes the activity as cancelled.
         */
        private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishWithResult(Activity.RESULT_CANCELED, null);
            }
        };

        /**
         * Builds, or takes from the cache, the Gmail service on the thread that creates the task.
         */
        FetchEmailTask(GoogleAccountCredential credential) {
            this.credential = credential;
            service = buildGmailService(this.credential);
            this.accountDb = new EmailAccountDao();
        }

        private void finishWithResult(int result, Bundle data) {
            // Does nothing when the activity is gone or already finishing. On RESULT_OK with data,
            // the result intent is a copy of the activity's intent plus the extras, and the same
            // extras are also added to the activity's own intent. Any other outcome sets only the
            // result code.
            if(activity != null && !activity.isFinishing()) {
                if(result == Activity.RESULT_OK && data!=null) {
                    Intent response = new Intent(activity.getIntent());
                    response.putExtras(data);
                    activity.setResult(result,response);
                    activity.getIntent().putExtras(data);
                } else {
                    activity.setResult(result);
                }
                activity.finish();
            }
        }

        /**
         * Fetches the email address of the authorized account; cancels the task on failure.
         * @return the account's email address, or null on failure.
         */
        protected String fetchEmailAddress(Void... voids) {
            try {
                // "me" names the authorized user. On failure the exception is kept and the task is
                // cancelled, so onCancelled reports the error instead of onPostExecute saving.
                return service.users().getProfile("me").execute().getEmailAddress();
            } catch (Exception e) {
                error = e;
                this.cancel(true);
            }
            return null;
        }

        protected void saveAccount(String emailLabel) {
            GmailAccount gmail = new GmailAccount();
            gmail.setUsername(emailLabel);
            gmail.setDisplayName(emailLabel);
            gmail.setHost(EmailProvider.GMAIL_API.getHost());
            // The result stays RESULT_CANCELED with no bundle unless the insert succeeds; a failed
            // insert is only logged. The database is closed after either outcome, and then the
            // activity finishes.
            int code = Activity.RESULT_CANCELED;
            Bundle bundle = null;
            accountDb.open();
            try {
                accountDb.addEmailAccount(gmail);
                code = Activity.RESULT_OK;
                bundle = new Bundle();
                bundle.putString("com.hpeprint.intent.extra.EMAIL_TITLE_SELECTED", emailLabel);
            } catch (Exception e) {
                Logger.warning(TAG, e.getMessage(), e);
            }
            accountDb.close();

            finishWithResult(code, bundle);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchEmailAddress((Void[]) params);
        }

        @Override
        protected void onCancelled() {
            // Play services problems get the resolution dialog. A recoverable auth error launches
            // its intent, which is answered under REQUEST_PLAY_SERVICES and restarts auth on
            // success. Any other error, including those set in onPreExecute, is shown in a dialog.
            if (error != null) {
                if (error instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesDialog(((GooglePlayServicesAvailabilityIOException) error).getConnectionStatusCode());
                } else if (error instanceof UserRecoverableAuthIOException) {
                    activity.startActivityForResult(((UserRecoverableAuthIOException) error).getIntent(), REQUEST_PLAY_SERVICES);
                } else {
                    String message = "The following error occurred:\n" + error.getMessage();
                    DialogUtils.showErrorDialog(activity, message, dismissListener);
                }
            } else {
                DialogUtils.showErrorDialog(activity, "Request cancelled.", dismissListener);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            saveAccount((String) o);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background fetch. Each failed check overwrites
            // error, so the last one wins: with no internet and 10 stored accounts, the limit
            // message is shown.
            InternetController controller = InternetController.getInstance();
            if (!controller.hasInternet()) {
                Logger.info(TAG, "Internet connection error");
                error = new Exception(activity.getResources().getString(R.string.cNoInternetConnectionCheckSettings));
            }
            accountDb.open();
            MailAccount emailAcct = accountDb.getEmailAccountByEmail(credential.getSelectedAccountName());
            int count = accountDb.getCount();
            accountDb.close();
            // user already added account to database
            if (emailAcct != null) {
                Logger.info(TAG, "Canceling the operation since the email is already added in the database");
                error = new Exception(activity.getResources().getString(R.string.cAccountExists));
            }
            // limit email accounts
            if(count >= 10){
                Logger.info(TAG, "Canceling the operation due limit of accounts reached");
                error = new Exception(activity.getResources().getString(R.string.cLimitEmailAccountReached));
            }
            // Cancelling here makes onCancelled show the error instead of onPostExecute saving.
            if(error != null) {
                cancel(true);
            }
        }
    }



    private void showPlayServicesDialog(int connectionStatusCode) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // The dialog's resolution reports back under REQUEST_RECOVER_AUTH.
        Dialog dialog = googleApiAvailability.getErrorDialog(activity, connectionStatusCode, REQUEST_RECOVER_AUTH);
        dialog.show();
    }

    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        if (googleApiAvailability.isGooglePlayServicesAvailable((Context) activity) == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    private void checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Shows a dialog only for errors the user can resolve; for any other error the flow simply
        // stops.
        int code = apiAvailability.isGooglePlayServicesAvailable((Context) activity);
        boolean checkResult = apiAvailability.isUserResolvableError(code);
        if (checkResult) {
            showPlayServicesDialog(code);
        }
    }

    private void startAuth(GoogleAccountCredential credential) {
        // The steps are ordered: Play services must be available, then an account must be chosen,
        // then the address is fetched. Each later step is reached by calling this method again
        // once the earlier one is satisfied.
        if (! isPlayServicesAvailable()) {
            checkPlayServices();
        } else if (credential.getSelectedAccountName() == null) {
            requestAccountPermission(credential);
        } else {
            new FetchEmailTask(credential).execute(new Void[0]);
        }
    }

    private void requestAccountPermission(GoogleAccountCredential credential) {
        // With GET_ACCOUNTS granted, the account picker opens. Otherwise the permission is
        // requested, and onRequestPermissionsResult calls back here when it is granted.
        if(PermissionHelper.checkPermission(Manifest.permission.GET_ACCOUNTS)) {
            activity.startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } else {
            permissionHelper.requestPermission(Manifest.permission.GET_ACCOUNTS, R.string.cRequestAccounts, REQUEST_PERMISSION);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // The picked name is stored on the shared credential, so the next startAuth passes
                // the account check and runs the fetch.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        startAuth(credential);
                    }
                }
                break;
            case REQUEST_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    startAuth(credential);
                }
                break;
            case REQUEST_RECOVER_AUTH:
                if (resultCode == Activity.RESULT_OK) {
                    startAuth(credential);
                } else {
                    // Declining the Play services resolution ends with an error dialog.
                    DialogUtils.showErrorDialog(activity, R.string.googlePlayRequired);
                }
                break;
        }
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission and its result are passed on, and empty arrays are ignored.
        if (permissions.length >= 1 && grantResults.length >= 1) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions[0], grantResults[0], new PageChangeListener() {
                @Override
                public void onPermissionResult(int requestCode, boolean granted) {
                    if (granted) {
                        requestAccountPermission(credential);
                    }
                }
            });
        }
    }

    void refreshCredential(Context context) {
        // Starts the flow over with a credential newly created from the given context.
        credential = createCredential(context);
        startAuth(credential);
    }
}
