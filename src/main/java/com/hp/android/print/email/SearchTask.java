/*
 * Fetches one range of a folder's messages in the background, streams them to an EmailCallback one
 * at a time, then reports the finished page or the failure. loadEmails runs off the UI thread and
 * keeps any error in lastError. publishEmail and deliverResult run on the UI thread through
 * onProgressUpdate and onPostExecute. The remaining count given to the constructor is updated by
 * the mail call and handed back with each message and with the finished page.
 */
package com.hp.android.print.email;

import android.os.AsyncTask;

import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.email.gmail.EmailManager;
import com.hp.android.print.email.gmail.EmailMessage;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

public class SearchTask extends AsyncTask<MailAccount, EmailMessage, List<EmailMessage>> {

    private static String TAG = SearchTask.class.getName();
    private int startIndex;
    private int amount;
    private Exception lastError;
    private EmailCallback callback;
    private Credentials folder;
    private Integer remaining;

    /**
     * startIndex and amount select the range; for example, 20 and 10 ask for ten messages starting
     * at index 20. remaining must not be null, because loadEmails unboxes it.
     */
    public SearchTask(int startIndex, int amount, Credentials folder,Integer remaining,EmailCallback callback) {
        this.startIndex = startIndex;
        this.amount = amount;
        this.callback = callback;
        this.folder = folder;
        this.remaining = remaining;
    }

    protected List<EmailMessage> loadEmails(MailAccount... params) {
        Logger.info(TAG, "Load email start  Index:" + startIndex + " Amount: " + amount);

        MailAccount mailAccount = params[0];
        List<EmailMessage> emails = new ArrayList<EmailMessage>();
        // A mutable holder lets listEmailsInRange update the count, which is copied back to the
        // field right after the call.
        AtomicInteger remaining = new AtomicInteger(this.remaining.intValue()); 
        if (mailAccount == null) {
            Logger.info(TAG, "Account is null");
            // A missing account yields a null result, which deliverResult reports through
            // onLoadFailed with no exception set.
            emails = null;
        } else {
            try {
                emails = EmailManager.getInstance().listEmailsInRange(mailAccount, folder.getAccountName(),
                        EmailMessage.DownloadLevel.NONE, startIndex, amount,remaining);
                this.remaining = remaining.get();
                for (EmailMessage emailMessage : emails) {
                    // Each message is raised to MEDIUM and published singly. Once the task is
                    // cancelled it returns early, and AsyncTask then skips onPostExecute, so no
                    // final callback arrives.
                    if (!isCancelled()) {
                        emailMessage.setDownloadLevel(EmailMessage.DownloadLevel.MEDIUM);
                        publishProgress(emailMessage);
                        Logger.info(TAG, "Partial email loaded:  " + emailMessage.getSubject());
                    } else {
                        return emails;
                    }
                }
            } catch (AuthenticationFailedException e) {
                Logger.info(TAG, "Credentials errors" + mailAccount.getUsername(), e);
                lastError = e;
            } catch (MessagingException e) {
                Logger.info(TAG, "Configuration errors" + mailAccount.getUsername(), e);
                lastError = e;
            } catch (IOException e) {
                Logger.info(TAG, "IO errors" + mailAccount.getUsername(), e);
                lastError = e;
            } catch (Exception e) {
                Logger.info(TAG, "Illegal state error " + mailAccount.getUsername(), e);
                lastError = e;
            }
        }
        return emails;
    }

    protected void deliverResult(List<EmailMessage> result) {
        super.onPostExecute(result);

        // Success needs a non-null list and no stored error. Otherwise onLoadFailed receives
        // lastError, which is null in the missing-account case.
        if (result != null && lastError == null) {
            callback.onEmailsLoaded(result,remaining);
        } else {
            callback.onLoadFailed(lastError);
        }
    }

    protected void publishEmail(EmailMessage... values) {
        super.onProgressUpdate(values);
        EmailMessage email = values[0];
        callback.onEmailAdded(email,remaining);
    }

    @Override
    protected List<EmailMessage> doInBackground(MailAccount... params) {
        return loadEmails(params);
    }

    @Override
    protected void onPostExecute(List<EmailMessage> result) {
        deliverResult(result);
    }

    @Override
    protected void onProgressUpdate(EmailMessage... values) {
        publishEmail(values);
    }
}
