/*
 * Applies a batch of listed Dropbox changes to the local DropboxCacheStore on a worker thread and
 * returns the cache's recent files. Only files and deletions whose names map to a known FileType
 * count: files become FileItems to insert, and deletions become paths to remove. folderPath holds
 * the cursor the listing started from, so an empty value marks a full listing and the cache table
 * is cleared first. After the update, the new cursor is written to DROPBOX_CACHE preferences as
 * the start of the next ListFolderTask.
 */
package com.hp.android.print.cloudproviders.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.cloudproviders.dropbox.cache.DropboxCacheStore;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileOperationCallback;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;

import java.util.ArrayList;
import java.util.List;

class MetadataSyncTask extends AsyncTask<Void, Void, List<FileItem>> {

    private static final String TAG = MetadataSyncTask.class.getName();
    private final DropboxCacheStore fileCache;
    private final List<Metadata> entries;
    private final SharedPreferences cachePrefs;
    /**
     * The cursor to store after this batch, used as the start of the next listing.
     */
    private final String cursor;
    /**
     * Filled from ListFolderTask's start cursor; null or empty marks a full listing.
     */
    private final String folderPath;
    private final FileOperationCallback<List<FileItem>> callback;

    MetadataSyncTask(List<Metadata> entries,
                     String folderPath,
                     String newCursor,
                     FileOperationCallback<List<FileItem>> callback) {
        Context context = EprintApplication.getAppContext();
        this.entries = entries;
        this.folderPath = folderPath;
        this.cursor = newCursor;
        this.callback = callback;
        this.fileCache = DropboxCacheStore.getInstance();
        this.cachePrefs = context.getSharedPreferences(DropboxDataSource.CACHE_PREFS,
                Context.MODE_PRIVATE);
    }

    protected List<FileItem> collectChanges(Void... params) {
        List<FileItem> fileItems = new ArrayList<>();
        List<String> filePathToRemove = new ArrayList<>();

        for (Metadata entry : entries) {
            if (entry instanceof FileMetadata) {
                FileMetadata fileEntry = (FileMetadata) entry;

                // Files of unsupported types are skipped, and folder entries match neither branch,
                // so they are ignored.
                if (FileType.fromFileName(fileEntry.getName()) != null) {
                    FileItem fileItem = DropboxDataSource.toFileItem(fileEntry);
                    fileItems.add(fileItem);
                }
            } else if (entry instanceof DeletedMetadata) {
                DeletedMetadata deletedEntry = (DeletedMetadata) entry;
                FileType entryType = FileType.fromFileName(deletedEntry.getName());
                if (entryType != null) {
                    String deletedPath = deletedEntry.getPathDisplay();
                    // Deleted entries without a display path are skipped.
                    if (deletedPath != null) {
                        filePathToRemove.add(deletedPath);
                    }
                }
            }
        }

        return saveChanges(fileItems, filePathToRemove);
    }

    private List<FileItem> saveChanges(List<FileItem> fileItems,
                                       List<String> filePathToRemove) {
        List<FileItem> cachedFiles = new ArrayList<>();
        // The steps run in order: clear or prune, insert, save the cursor, then read back. For
        // example, with start cursor c1, a deletion of /a.jpg and a new /b.jpg, /a.jpg is removed,
        // /b.jpg is inserted and the new cursor is stored. With no start cursor the table is
        // emptied first, so deletions need not be applied.
        try {
            // Open the DB instance
            fileCache.open();
            // Validate the cursor. If not exists for folder == "" then we need to clean up the table
            if (TextUtils.isEmpty(folderPath)) {
                // The cursor does not exists, we should rebuild the files table
                fileCache.deleteAll();
                // now the folder items are 0, so we do not need to remove any item
            } else if (filePathToRemove.size() > 0) {
                // Remove the items in the local cache that don't exists anymore in dropbox
                fileCache.deleteByPaths(filePathToRemove);
            }

            // Add the new values in the local cache
            if (fileItems.size() > 0) {
                fileCache.insertAll(fileItems);
            }

            // Update the actual cursor
            SharedPreferences.Editor edit = cachePrefs.edit();
            // The new cursor is saved even when the batch held no changes. apply writes to disk
            // asynchronously, but the value is visible at once to DropboxDataSource.getCursor.
            edit.putString(DropboxDataSource.CURSOR_KEY, cursor);
            edit.apply();

            // Capture all actual cached values to return
            cachedFiles = fileCache.getRecentFiles();
        } catch (Exception e) {
            Logger.warning(TAG, e.getMessage(), e);
            // On any failure the returned list is empty, because it is filled only by the last
            // step.
            return cachedFiles;
        }
        try {
            fileCache.close();
        } catch (Exception e) {
            Logger.warning(TAG, e.getMessage(), e);
        }

        return cachedFiles;
    }

    protected void deliverResult(List<FileItem> items) {
        // Always reports onSuccess, even with the empty list from a failed update; errors are only
        // logged.
        callback.onSuccess(items);
    }

    @Override
    protected List<FileItem> doInBackground(Void... voids) {
        return collectChanges();
    }

    @Override
    protected void onPostExecute(List<FileItem> fileItems) {
        deliverResult(fileItems);
    }
}
