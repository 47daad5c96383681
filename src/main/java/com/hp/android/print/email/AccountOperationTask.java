package com.hp.android.print.email;

import android.os.AsyncTask;

import com.hp.android.print.email.gmail.MailAccount;

/**
 * AsyncTask that disconnects an email account.
 */
class AccountOperationTask extends AsyncTask {
    // log tag
    private static final String TAG = AccountOperationTask.class.getName();

    /**
     * Disconnect this account.
     *
     * @param accounts Task arguments.
     * @return Nothing.
     */
    protected Void performAccountOperation(MailAccount... accounts) {
        // Only the first account is used, and a null one is skipped; at least one argument must be
        // passed.
        final MailAccount account = accounts[0];

        if (account != null) {
            account.disconnect();
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return performAccountOperation((MailAccount) params[0]);
    }
}
