/*
 * Loads an account's mail folders off the UI thread and hands them to a listener. The background
 * step gets the account either by looking up an address string in the local database or as an
 * EmailAccount passed in directly. It then asks the shared EmailOperations instance for the
 * folders and wraps each one in a FolderInfo. Errors are stored in a field during the background
 * step and read in onPostExecute, which calls either the error callback or the success callback.
 */
package com.hp.android.print.email;

import android.content.Context;
import android.os.AsyncTask;

import com.hp.android.print.email.connection.EmailAccount;
import com.hp.android.print.email.connection.EmailOperations;
import com.hp.android.print.email.gmail.FolderInfo;
import com.hp.android.print.email.database.EmailDataSource;
import com.hp.android.print.email.listener.OnEmailFolderListFinish;
import com.hp.android.print.utils.Log;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;

public class LoadFolderListTask extends AsyncTask<Object, Void, ArrayList<FolderInfo>> {

    private OnEmailFolderListFinish mListener = null;
    /**
     * Set only when fetching the whole folder list fails. A single folder that cannot be wrapped
     * is skipped and leaves this null.
     */
    private Exception mLastException;
    private Context mContext;
    private static String TAG = LoadFolderListTask.class.getName();

    public LoadFolderListTask(OnEmailFolderListFinish caller, Context context) {
        this.mListener = caller;
        this.mContext = context;
    }

    @Override
    protected ArrayList<FolderInfo> doInBackground(Object... params) {

        List<Folder> folderList = new ArrayList<Folder>();
        ArrayList<FolderInfo> list = new ArrayList<FolderInfo>();

        EmailAccount emailAccount = null;

        // A String parameter is taken as the account address, and the database is opened and
        // closed around that one query. A missing parameter, or one of any other type, leaves the
        // account null.
        if (params != null && params.length > 0 && params[0] instanceof String) {
            EmailDataSource emailDb = new EmailDataSource(mContext);
            emailDb.open();
            emailAccount = emailDb.getEmailAccountByEmail((String) params[0]);
            emailDb.close();
        } else if (params != null && params.length > 0 && params[0] instanceof EmailAccount) {
            emailAccount = (EmailAccount) params[0];
        }

        try {
            folderList = EmailOperations.getInstance().getFolderList(emailAccount);
        } catch (MessagingException e1) {
            Log.d(TAG, "Error trying to retrive folder list", e1);
            mLastException = e1;
            // Returns the empty list, but onPostExecute sees the stored exception and reports the
            // error instead.
            return list;
        }

        for (Folder fol : folderList) {
            try {
                FolderInfo folder = new FolderInfo(fol);
                list.add(folder);
            } catch (MessagingException e) {
                Log.d(TAG, "Error trying to retrive folder informations", e);
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(ArrayList<FolderInfo> result) {
        super.onPostExecute(result);

        if (mLastException != null) {
            mListener.onFolderLoadError(mLastException);
        } else {
            mListener.onListFolderLoadFinish(result);
        }
    }
}
