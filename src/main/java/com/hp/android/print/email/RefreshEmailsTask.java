/*
 * Checks one folder of an account for new mail in the background and reports the outcome to an
 * OnEmailListLoad listener. The folder is resolved by its full name. EmailOperations.refreshEmails
 * then takes the folder and the previously loaded emails, returns the refreshed list and passes a
 * folder count back through an AtomicInteger. The background step stores any exception for
 * onPostExecute on the UI thread.
 */
package com.hp.android.print.email;

import android.os.AsyncTask;

import com.hp.android.print.email.connection.Email;
import com.hp.android.print.email.connection.EmailAccount;
import com.hp.android.print.email.connection.EmailOperations;
import com.hp.android.print.email.gmail.FolderInfo;
import com.hp.android.print.utils.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Folder;

public class RefreshEmailsTask extends AsyncTask<EmailAccount, Void, List<Email>> {

    private OnEmailListLoad listener;
    private Exception mlastError;
    private List<Email> mOldEmails;

    private static String TAG = RefreshEmailsTask.class.getName();
    private FolderInfo folderPojo;

    private int mNewFolderCount;

    public RefreshEmailsTask(FolderInfo folderPojo, List<Email> oldEmails, OnEmailListLoad listener) {
        mOldEmails = oldEmails;
        this.listener = listener;
        this.folderPojo = folderPojo;
    }

    @Override
    protected List<Email> doInBackground(EmailAccount... params) {
        // Only the first account is used, and this line is outside the try block, so executing
        // with no account throws here.
        EmailAccount account = params[0];
        List<Email> refreshedEmails = null;
        EmailOperations op = EmailOperations.getInstance();

        // refreshEmails may write the folder count into this counter; if it never does, -1 is what
        // reaches the listener. If the refresh throws, the count field stays 0.
        AtomicInteger atomicInt = new AtomicInteger(-1);
        try {
            EmailOperations eo = EmailOperations.getInstance();
            Folder folder = eo.getFolder(account, folderPojo.getFullName());
            refreshedEmails = op.refreshEmails(folder, mOldEmails, atomicInt);

            mNewFolderCount = atomicInt.get();
        } catch (Exception e) {
            mlastError = e;
            Log.e(TAG, "Error on loading new emails. " + e.getMessage());
        }
        return refreshedEmails;
    }

    @Override
    protected void onPostExecute(List<Email> result) {
        super.onPostExecute(result);

        // A null result with no recorded error also goes to onRefreshError, which then receives
        // null as the exception.
        if (result != null && mlastError == null) {
            listener.onRefreshEmail(result, mNewFolderCount);
        } else {
            listener.onRefreshError(mlastError);
        }

    }

}
