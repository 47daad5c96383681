/*
 * Lists every change in the Dropbox account on a worker thread. It continues from a saved cursor,
 * or runs a full recursive listing of the root that includes deleted entries when there is no
 * cursor or the cursor is rejected. All pages are gathered into one list. The holder carries the
 * cursor the listing started from and the last cursor reached, which callers keep for the next
 * run. The callback gets onSuccess or onError on the main thread.
 */
package com.hp.android.print.cloudproviders.dropbox;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.hp.android.print.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ListFolderTask extends AsyncTask<Void, Void, ListFolderTask.ListFolderResultHolder> {

    private static String TAG = ListFolderTask.class.getName();

    private final DbxClientV2 client;
    private final ListFolderCallback callback;
    /**
     * The cursor saved by a previous sync; null or empty means starting from scratch.
     */
    private final String cursor;

    ListFolderTask(DbxClientV2 client, String startCursor, ListFolderCallback callback) {
        this.client = client;
        this.cursor = startCursor;
        this.callback = callback;
    }

    protected ListFolderResultHolder listAllEntries(Void... params) {
        DbxException exception = null;
        ArrayList<Metadata> entries = new ArrayList<>();

        ListFolderResult result;
        // startCursor ends up null whenever the full listing was used, which tells the receiver
        // the result is a complete snapshot rather than a set of changes.
        String startCursor = cursor;
        String newCursorToUse = cursor;
        try {
            // First try to fetch the results using the old Cursor
            result = null;
            if (!TextUtils.isEmpty(newCursorToUse)) {
                try {
                    // Only BadRequestException falls back to the full listing. Any other
                    // DbxException goes to the outer catch.
                    result = client.files().listFolderContinue(cursor);
                } catch (BadRequestException ex) {
                    Logger.error(TAG,
                            "It Seams the start cursor is incorrect, try list folders from the beginning");
                }
            }

            // If the cursor fails, then we need to get the start cursor
            if (result == null) {
                startCursor = null;
                newCursorToUse = null;
                result = client.files().listFolderBuilder("").withIncludeDeleted(true)
                        .withRecursive(true).start();
            }

            // Pages until getHasMore is false. For example, starting from cursor c1, a page with
            // more data and cursor c2 leads to a second call with c2. If that page ends with
            // cursor c3, the holder carries start c1 and last c3.
            while (true) {
                List<Metadata> pageEntries = result.getEntries();

                if (pageEntries != null) {
                    entries.addAll(pageEntries);
                }
                newCursorToUse = result.getCursor();

                if (!result.getHasMore()) {
                    break;
                }

                result = client.files().listFolderContinue(newCursorToUse);

            }
        } catch (DbxException e) {
            // On failure, the entries gathered so far and the last cursor stay in the holder, but
            // deliverResult reports only the error.
            exception = e;
            Logger.warning(TAG, "Error loading entires", e);
        }

        // Wrapped as unmodifiable so receivers cannot change the list.
        return new ListFolderResultHolder(Collections.unmodifiableList(entries), startCursor,
                newCursorToUse, exception);
    }

    @Override
    protected void onPostExecute(ListFolderResultHolder result) {
        deliverResult(result);
    }

    protected void deliverResult(ListFolderResultHolder result) {
        super.onPostExecute(result);

        // The start cursor is passed in the callback's folderPath slot.
        if (callback != null) {
            if (result.error == null) {
                this.callback.onSuccess(result.entries, result.cursor, result.lastCursor);
            } else {
                this.callback.onError(result.error);
            }
        }
    }

    @Override
    protected ListFolderResultHolder doInBackground(Void... params) {
        return listAllEntries(params);
    }

    interface ListFolderCallback {
        void onError(DbxException e);

        void onSuccess(List<Metadata> results, String folderPath, String newCursor);
    }

    static class ListFolderResultHolder {
        final List<Metadata> entries;
        final DbxException error;
        final String cursor;
        final String lastCursor;

        ListFolderResultHolder(List<Metadata> entries, String startCursor, String newCursor,
                               DbxException error) {
            this.entries = entries;
            this.cursor = startCursor;
            this.lastCursor = newCursor;
            this.error = error;
        }
    }
}
