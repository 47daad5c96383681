/*
 * Runs an email account connection attempt off the UI thread behind a cancellable wait dialog.
 * onPreExecute shows the dialog, and dismissing it cancels the task. doInBackground connects
 * through the shared EmailOperations instance and records any MessagingException in mLastError
 * instead of throwing. onPostExecute then closes the dialog, leaving the account, error and result
 * in protected fields.
 */
package com.hp.android.print.email;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.hp.android.print.R;
import com.hp.android.print.email.connection.EmailAccount;
import com.hp.android.print.email.connection.EmailOperations;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

class ConnectToEmail extends AsyncTask<EmailAccount, Void, Boolean>
{
    private static final String       TAG = ConnectToEmail.class.getName();

    protected EmailAccount            emailAccount;
    protected Exception               mLastError;
    protected ProgressDialog          dialogValidating;
    protected Activity                activity;
    protected String                  dialogString;
    
    public ConnectToEmail(Activity activity, String dialogString)
    {
        this.activity = activity;
        this.dialogString = dialogString;
    }

    @Override
    protected void onPreExecute()
    {
        dialogValidating = UiUtils.createWaitDialog(activity, R.string.cVerifyingAccount, dialogString, new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Passing true lets the cancel interrupt the background thread while connect is
                // still running.
                ConnectToEmail.this.cancel(true);
            }
        });
        dialogValidating.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(EmailAccount... params)
    {
        // Only the first account is used; an empty call throws here.
        emailAccount = params[0];
        // Stays false whenever connect throws, so any failure returns false.
        boolean connected = false;
        EmailOperations emailOperation = EmailOperations.getInstance();
        try
        {
            connected = emailOperation.connect(emailAccount);

        }
        catch (AuthenticationFailedException e)
        {
            // AuthenticationFailedException extends MessagingException, so it must be caught first
            // to be told apart from configuration errors.
            mLastError = e;
            Log.d(TAG, "Credentials errors" + emailAccount.getAccount(), e);
        }
        catch (MessagingException e)
        {
            mLastError = e;
            Log.d(TAG, "Configuration error " + emailAccount.getAccount(), e);
        }
        return connected;
    }

    @Override
    protected void onPostExecute(Boolean isConnected)
    {
        if (dialogValidating != null)
        {
            // This also fires the dismiss listener, whose cancel call has no effect on a task that
            // has already finished.
            dialogValidating.dismiss();
        }
        super.onPostExecute(isConnected);
    }
}
