package com.hp.android.print.email;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.hp.android.print.R;
import com.hp.android.print.email.gmail.EmailManager;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

/**
 * AsyncTask to connect to the email account verify.
 */
class AccountVerifyTask extends AsyncTask {
    // log tag
    private static final String TAG = AccountVerifyTask.class.getName();

    // settings
    private final WeakReference<Activity> activityRef;
    private final MailAccount account;
    private final String dialogMessage;

    // internal state
    private ProgressDialog progressDialog;

    /**
     * Create new mail account verification task.
     *
     * @param activity      Activity that executes the verification.
     * @param dialogMessage Message to display in the progress dialog.
     * @param account       Task arguments, the account to verify.
     */
    AccountVerifyTask(@NonNull Activity activity, @NonNull String dialogMessage, @NonNull MailAccount account) {
        // A weak reference so a running task does not keep a closed activity alive; getActivity
        // may then return null.
        this.activityRef = new WeakReference<>(activity);
        this.dialogMessage = dialogMessage;
        this.account = account;
    }

    /**
     * Dismiss progress dialog if it is currently shown.
     */
    private void dismissDialog() {
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (final IllegalArgumentException error) {
                Logger.warning(TAG, "Error canceling dialog", error);
            }
            // Cleared so a second call from result and cancel paths does nothing.
            this.progressDialog = null;
        }
    }


    /**
     * Retrieve activity to which this task belongs to.
     *
     * @return Associated activity or <code>null</code>.
     */
    @Nullable
    Activity getActivity() {
        return this.activityRef.get();
    }

    /**
     * Verify the account connectivity and return error details if any.
     *
     * @param params No params supported.
     * @return Pair with "is account valid" flag and correspondent error if any.
     */
    protected Pair<Boolean, Exception> verifyAccount(Void... params) {
        final EmailManager mailManager = EmailManager.getInstance();
        boolean accountValid = false;
        Exception error = null;

        // try to connect to the given server
        try {
            accountValid = mailManager.connect(account);
        } catch (Exception err) {
            error = err;
            Logger.info(TAG, "Configuration error " + account.getUsername(), error);
        }

        // return flag and error if any
        return new Pair<>(accountValid, error);
    }

    /**
     * Perform post connect actions such as progress hiding.
     *
     * @param result Store test result.
     */
    protected void onVerifyResult(Pair<Boolean, Exception> result) {
        dismissDialog();
        super.onPostExecute(result);
    }

    /**
     * Retrieve account associated with this task.
     *
     * @return Associated mail account.
     */
    @NonNull
    MailAccount getAccount() {
        return this.account;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return verifyAccount();
    }

    @Override
    protected void onCancelled(Object result) {
        onVerifyCancelled((Pair<Boolean, Exception>)result);
    }

    @Override
    protected void onPostExecute(Object result) {
        onVerifyResult((Pair<Boolean, Exception>)result);
    }

    @Override
    protected void onPreExecute() {
        // No dialog is shown if the activity is already gone, so dismissDialog then has nothing to
        // dismiss.
        final Activity activity = this.activityRef.get();
        // app must be running
        if (activity != null) {
            this.progressDialog = DialogUtils.createProgressDialog(activity,
                    R.string.cVerifyingAccount, dialogMessage, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Closing the dialog cancels the task, which leads to
                            // onVerifyCancelled instead of onVerifyResult.
                            cancel(true);
                        }
                    });
            this.progressDialog.show();
        }

        super.onPreExecute();
    }

    /**
     * Perform post cancel actions such as progress hiding.
     *
     * @param result Store test result.
     */
    protected void onVerifyCancelled(Pair<Boolean, Exception> result) {
        dismissDialog();
        super.onCancelled(result);
    }
}
