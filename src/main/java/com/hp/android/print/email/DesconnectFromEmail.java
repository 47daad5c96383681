/*
 * Closes an account's mail store on a background thread, returning nothing.
 */
package com.hp.android.print.email;

import android.os.AsyncTask;

import com.hp.android.print.email.connection.EmailAccount;
import com.hp.android.print.utils.Log;

import javax.mail.MessagingException;

class DesconnectFromEmail extends AsyncTask<EmailAccount, Void, Void>
{
    private static final String TAG = DesconnectFromEmail.class.getName();

    @Override
    protected Void doInBackground(EmailAccount... params)
    {
        EmailAccount account = params[0];

        // A null account is skipped, so the task quietly does nothing.
        if (account != null)
        {
            try
            {
                account.getStore().close();
            }
            catch (MessagingException e)
            {
                // Close failures are only logged, never passed to the caller.
                Log.e(TAG, "Error trying to colose store", e);
            }
        }

        return null;
    }
}
