/*
 * Runs a JavaMail search over one folder of an account in the background and delivers the matches
 * to an OnEmailListLoad listener. The folder is looked up by its full name through the shared
 * EmailOperations instance, and searchEmails applies the SearchTerm given at construction. Any
 * exception is stored for onPostExecute, which calls onListLoaded on success and onError
 * otherwise.
 */
package com.hp.android.print.email;

import android.os.AsyncTask;

import com.hp.android.print.email.connection.Email;
import com.hp.android.print.email.connection.EmailAccount;
import com.hp.android.print.email.connection.EmailOperations;
import com.hp.android.print.email.gmail.FolderInfo;
import com.hp.android.print.utils.Log;

import java.io.IOException;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

public class SearchEmailsTask extends AsyncTask<EmailAccount, Void, List<Email>> {

    private OnEmailListLoad listener;
    private Exception mLastError;
    private FolderInfo folderPojo;

    private static String TAG = SearchEmailsTask.class.getName();
    private EmailAccount emailAccount;

    private SearchTerm mSTerm;

    public SearchEmailsTask(FolderInfo folder, SearchTerm sterm, OnEmailListLoad listener) {
        this.listener = listener;
        folderPojo = folder;
        mSTerm = sterm;
    }

    @Override
    protected List<Email> doInBackground(EmailAccount... params) {

        // Stored in a field; the catch blocks below read it for their log messages.
        emailAccount = params[0];

        List<Email> emails = null;

        try {
            Folder folder = EmailOperations.getInstance().getFolder(emailAccount, folderPojo.getFullName());
            emails = EmailOperations.getInstance().searchEmails(folder, mSTerm);
        } catch (AuthenticationFailedException afe) {
            Log.d(TAG, "Credentials errors" + emailAccount.getAccount(), afe);
            mLastError = afe;
        } catch (MessagingException me) {
            Log.d(TAG, "Configuration errors" + emailAccount.getAccount(), me);
            mLastError = me;
        } catch (IOException ie) {
            Log.d(TAG, "IO errors" + emailAccount.getAccount(), ie);
            mLastError = ie;
        } catch (Exception e) {
            Log.d(TAG, "Ilegal state error " + emailAccount.getAccount(), e);
            mLastError = e;
        }

        return emails;
    }

    @Override
    protected void onPostExecute(List<Email> result) {
        super.onPostExecute(result);

        if (result != null && mLastError == null) {
            // Search results carry no total count, so 0 is passed. A null result with no stored
            // error goes to onError with a null exception.
            listener.onListLoaded(result, 0);
        } else {
            listener.onError(mLastError);
        }
    }
}
