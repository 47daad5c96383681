/*
 * Lists the entries of one Dropbox folder off the main thread and reports the outcome to an
 * optional callback. doInBackground fetches the first page with listFolder, then keeps calling
 * listFolderContinue with each page's cursor until no more pages remain. It packs the gathered
 * entries and any DbxException into a Pair. onPostExecute passes that Pair to deliverResult, which
 * picks onSuccess or onError by whether the exception slot is null.
 */
package com.hp.android.print.cloudproviders.dropbox;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.dropbox.core.BadResponseCodeException;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.hp.android.print.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DropboxFolderLoader extends AsyncTask<Void, Void, Pair<List<Metadata>, DbxException>> {

    private static String TAG = DropboxFolderLoader.class.getName();

    private final DbxClientV2 client;

    private final String folderPath;

    private final FolderListCallback callback;

    DropboxFolderLoader(@NonNull DbxClientV2 client, @Nullable String folderPath, @Nullable FolderListCallback callback) {
        this.client = client;
        // A null path is stored as "", so the listing call and both callback methods always
        // receive a non-null path.
        this.folderPath = folderPath == null ?  "" : folderPath;
        this.callback = callback;
    }

    @Override
    protected Pair<List<Metadata>, DbxException> doInBackground(Void... voids) {
        Logger.verbose(TAG, "Loading::Dropbox folder: " + folderPath);
        List<Metadata> dropBoxEntries = new ArrayList<Metadata>();
        DbxException exception = null;
        try {
            // Fetches the first page; any further pages are chained from its cursor inside the
            // loop.
            ListFolderResult folderResult = client.files().listFolder(folderPath);
            while (true) {
                List<Metadata> entries = folderResult.getEntries();
                if (entries != null) {
                    dropBoxEntries.addAll(entries);
                }

                // Each listFolderContinue call needs the cursor of the page just read; the loop
                // ends on the first page whose hasMore flag is false.
                if (folderResult.getHasMore()) {
                    folderResult = client.files().listFolderContinue(folderResult.getCursor());
                } else {
                    break;
                }
            }
        } catch (BadResponseCodeException e) {
            // Entries from pages read before the failure stay in dropBoxEntries, whichever branch
            // below runs.
            exception = e;
            // 304 means the folder has not changed, which is not an error
            if (e.getStatusCode() == 304) {
                // With the exception cleared, deliverResult takes the success path with whatever
                // entries were gathered before the response.
                exception = null;
            }
            else {
                Logger.verbose(TAG, "Dropbox::BadResponseCodeException:: ", exception);
            }
        } catch (DbxException e) {
            // Any other DbxException marks the result as failed, so deliverResult takes the error
            // path and the partial entries are not passed on.
            exception = e;
            Logger.verbose(TAG, "Dropbox::IOException:: ", exception);
        }

        // The list is wrapped as unmodifiable, so callbacks cannot change it.
        return new Pair<List<Metadata>, DbxException>(Collections.unmodifiableList(dropBoxEntries), exception);
    }

    @Override
    protected void onPostExecute(Pair<List<Metadata>, DbxException> databoxResponse) {
        deliverResult(databoxResponse);
    }

    /**
     * Success depends only on the exception slot: an empty entry list with a null exception still
     * goes to onSuccess. With no callback, the result is dropped.
     */
    protected void deliverResult(Pair<List<Metadata>, DbxException> databoxResponse) {
        super.onPostExecute(databoxResponse);

        if (callback != null) {
            if (databoxResponse.second == null) {
                callback.onSuccess(folderPath, databoxResponse.first);
            }
            else {
                callback.onError(folderPath, databoxResponse.second);
            }
        }
    }

    /**
     * Both methods receive the normalized folder path, so a loader built with a null path reports
     * "".
     */
    interface FolderListCallback {

        void onSuccess(String path, List<Metadata> entries);

        void onError(String path, DbxException exception);

    }

}
