/*
 * Loads the folder list of one mail account in the background and hands it to an EmailListCallback
 * on the UI thread. loadFolders runs from doInBackground and keeps any failure in lastError.
 * deliverFolders runs from onPostExecute and reports either that error or the list, so the error
 * recorded on the worker thread decides which callback fires.
 */
package com.hp.android.print.email;

import android.os.AsyncTask;

import com.hp.android.print.email.callbacks.EmailListCallback;
import com.hp.android.print.email.db.EmailAccountDao;
import com.hp.android.print.email.gmail.Credentials;
import com.hp.android.print.email.gmail.EmailManager;
import com.hp.android.print.email.gmail.MailAccount;
import com.hp.android.print.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

public class FolderListTask extends AsyncTask<Object, Void, ArrayList<Credentials>> {
    private static String TAG = FolderListTask.class.getName();
    private Exception lastError;
    private EmailListCallback callback = null;

    public FolderListTask(EmailListCallback callback) {
        this.callback = callback;
    }

    /**
     * The first parameter is either an email address, which is looked up in the account database,
     * or the account itself. Any other value leaves the account null, and it is still passed to
     * listFolders as is.
     */
    protected ArrayList<Credentials> loadFolders(Object... params) {
        ArrayList<Credentials> allAccounts = new ArrayList<Credentials>();
        MailAccount mailAccount = null;
        if (params != null && params.length > 0 && params[0] instanceof String) {
            EmailAccountDao accountStore = new EmailAccountDao();
            accountStore.open();
            mailAccount = accountStore.getEmailAccountByEmail((String) params[0]);
            accountStore.close();
        } else if (params != null && params.length > 0 && params[0] instanceof MailAccount) {
            mailAccount = (MailAccount) params[0];
        }
        // On a MessagingException or IOException the error is stored and the list stays empty, so
        // the result is never null.
        try {
            List<Credentials> accounts = EmailManager.getInstance().listFolders(mailAccount);
            allAccounts.addAll(accounts);
        } catch (MessagingException | IOException e) {
            Logger.info(TAG, "Error trying to retrieve folder list", e);
            lastError = e;
        }
        return allAccounts;
    }

    protected void deliverFolders(ArrayList<Credentials> result) {
        super.onPostExecute(result);
        // A stored error takes precedence, so exactly one of onError or onAccountsLoaded is
        // called, and only one time per task.
        if (lastError != null) {
            callback.onError(lastError);
        } else {
            callback.onAccountsLoaded(result);
        }
    }

    @Override
    protected ArrayList<Credentials> doInBackground(Object... params) {
        return loadFolders(params);
    }

    @Override
    protected void onPostExecute(ArrayList<Credentials> result) {
        deliverFolders(result);
    }
}
