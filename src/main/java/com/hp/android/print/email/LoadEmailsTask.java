/*
 * Refreshes one mail account's messages on a background thread and reports the outcome to an
 * EmailCallback on the main thread. doInBackground passes the MailAccount given to execute on to
 * loadEmails. loadEmails asks the shared EmailManager for a list refreshed from the cached emails
 * and stores the new-message count or the exception in fields. onPostExecute hands the list to
 * deliverResult, which reads those fields to pick onRefreshed or onRefreshFailed.
 */
package com.hp.android.print.email;

import android.os.AsyncTask;

import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.email.gmail.EmailManager;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.utils.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LoadEmailsTask extends AsyncTask {

    private List<EmailMessage> cachedEmails;
    private EmailCallback listener;
    private Credentials account;

    private Exception error;
    private int newCount;

    private static String logTag = LoadEmailsTask.class.getName();

    public LoadEmailsTask(Credentials account, List<EmailMessage> cachedEmails, EmailCallback listener) {
        this.cachedEmails = cachedEmails;
        this.listener = listener;
        this.account = account;
    }

    protected List<EmailMessage> loadEmails(MailAccount... accounts) {
        // Only the first account is used, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        MailAccount account = accounts[0];
        EmailManager em = EmailManager.getInstance();
        AtomicInteger newEmailCount = new AtomicInteger(-1);
        List<EmailMessage> result = null;
        try {
            // The account name comes from the Credentials field, not from the MailAccount local of
            // the same name.
            result = em.refreshEmails(account, this.account.getAccountName(), cachedEmails, newEmailCount);
            newCount = newEmailCount.get();
        } catch (Exception e) {
            error = e;
            Logger.warning(logTag, "Error on loading new emails. " + e.getMessage());
        }
        return result;
    }

    protected void deliverResult(List<EmailMessage> messages) {
        super.onPostExecute(messages);
        if(messages != null && error == null) {
            listener.onRefreshed(messages, newCount);
        } else {
            // Also reached when refreshEmails returned null without throwing, in which case error
            // is null.
            listener.onRefreshFailed(error);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object doInBackground(Object[] objects) {
        // The raw AsyncTask hands its parameters over as Object[]; the account is the first one.
        return loadEmails((MailAccount) objects[0]);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object o) {
        deliverResult((List)o);
    }
}
