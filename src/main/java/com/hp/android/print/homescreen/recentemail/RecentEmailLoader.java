/*
 * Loads the latest emails of several mail accounts at once, with one AsyncTask per account on the
 * thread-pool executor. Each task lists the account's default folder and wraps the messages as
 * EmailItems. Back on the main thread, the task hands the collector either that batch or an error
 * entry plus an empty batch. cancel stops every registered task, and the comparator orders the
 * merged items newest first.
 */
package com.hp.android.print.homescreen.recentemail;

import android.os.AsyncTask;

import com.hp.android.print.email.EmailProvider;
import com.hp.android.print.email.gmail.EmailManager;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.homescreen.recent.FailureReason;
import com.hp.android.print.homescreen.recentfiles.RecentEntriesCollector;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.InternetController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

public class RecentEmailLoader extends RecentEntriesCollector {
    private static String TAG = RecentEmailLoader.class.getName();

    /**
     * One task per account, kept so cancel can stop them all.
     */
    private HashMap<MailAccount, LoadEmailsTask> tasks = new HashMap<MailAccount, LoadEmailsTask>();

    /**
     * Accounts passed to the constructor; getItems exposes them to the base collector.
     */
    private MailAccount[] accounts = null;

    public RecentEmailLoader(MailAccount... accounts) {
        this.accounts = accounts;
    }

    @Override
    public void cancel() {
        super.cancel();
        for (LoadEmailsTask task : tasks.values()) {
            task.cancel(true);
        }
        tasks.clear();
        System.gc();
    }

    /**
     * The task is registered before the connectivity check, so cancel reaches it either way.
     * Without internet the task is never executed, and the listener receives NO_INTERNET_AVAILABLE
     * instead of a batch.
     */
    protected void loadFor(MailAccount object) {
        LoadEmailsTask task = new LoadEmailsTask();
        // Keep the task so that it can be cancelled later
        tasks.put(object, task);
        if (InternetController.getInstance().hasInternet()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
        } else {
            listener.setFailure(FailureReason.NO_INTERNET_AVAILABLE);
        }
    }

    @Override
    protected void loadFor(Object object) {
        loadFor((MailAccount) object);
    }

    protected MailAccount[] getAccounts() {
        return accounts;
    }

    private class LoadEmailsTask extends AsyncTask<MailAccount, Void, List<EmailItem>> {
        /**
         * Null after a successful fetch; otherwise it holds the failure reason, which
         * deliverEmails passes to the error entry.
         */
        protected FailureReason errorType;

        /**
         * Set in fetchEmails so deliverEmails knows which account the result belongs to, and
         * cleared after delivery.
         */
        MailAccount account;

        @Override
        protected List<EmailItem> doInBackground(MailAccount... params) {
            return fetchEmails(params);
        };

        protected List<EmailItem> fetchEmails(MailAccount... params) {
            // Fetch the latest emails of the account
            errorType = null;
            EmailManager manager = EmailManager.getInstance();
            // Only the first parameter is used; loadFor always executes the task with exactly one
            // account.
            account = params[0];
            List<EmailItem> result = null;
            try {
                List<EmailMessage> emails = manager.listEmails(account,
                        account.getDefaultFolder(), EmailMessage.DownloadLevel.SIMPLIFIED, 15);
                result = new ArrayList<EmailItem>();
                for (EmailMessage message : emails) {
                    EmailProvider provider = account.getProvider();
                    result.add(new EmailItem(message, provider));
                }
            } catch (AuthenticationFailedException ex) {
                errorType = FailureReason.ACCOUNT_UNLINKED;
                Logger.warning(TAG, "Credentials errors" + account.getUsername(), ex);
            } catch (MessagingException ex) {
                errorType = FailureReason.SERVER_PROBLEMS;
                Logger.warning(TAG, "Exception errors" + account.getUsername(), ex);
            } catch (IOException ex) {
                errorType = FailureReason.SERVER_PROBLEMS;
                Logger.warning(TAG, "Exception errors" + account.getUsername(), ex);
            } finally {
                // The account is disconnected on success and failure alike. On any caught error,
                // result stays null.
                account.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<EmailItem> result) {
            deliverEmails(result);
        }

        protected void deliverEmails(List<EmailItem> result) {
            super.onPostExecute(result);
            // A task cancelled through cancel delivers neither items nor an error entry.
            if (!isCancelled()) {
                // Return the result if not cancelled
                if (result != null && errorType == null) {
                    onBatchLoaded(result, account);
                } else {
                    // On failure the account gets an error entry and also an empty batch, so the
                    // collector still receives a batch for every account whose task completes
                    // uncancelled.
                    listener.addErrorEntry(errorType, account);
                    // Report an empty result for this account
                    onBatchLoaded(new ArrayList<EmailItem>(), account);
                }
                account = null;
            }
        }
    }

    @Override
    protected Comparator<EmailItem> getComparator() {
        return new Comparator<EmailItem>() {
            @Override
            public int compare(EmailItem lhs, EmailItem rhs) {
                // Comparing rhs to lhs sorts newest first: an email sent on Tuesday comes before
                // one sent on Monday. Both dates must be non-null.
                return rhs.getDate().compareTo(lhs.getDate());
            }
        };
    }

    @Override
    protected Object[] getItems() {
        // The accounts array serves as the item list that the base collector passes back through
        // loadFor(Object).
        return getAccounts();
    }
}
