/*
 * Finds recent local document files on a pooled background thread and hands them to one
 * EntityProvider on the main thread. load stores the provider and starts a task only if none is
 * running, so repeated calls share one task and the latest provider gets the result.
 * deliverResults clears the callback before calling it, so each provider is called at most once.
 * cancel stops the task and drops the callback.
 */
package com.hp.android.print.homescreen.recent.files;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileSystemTools;
import com.hp.android.print.file.FileTypeFilter;
import com.hp.android.print.file.FileUtils;
import com.hp.android.print.file.source.LocalFileSource;
import com.hp.android.print.homescreen.recent.EntityLoader;
import com.hp.android.print.homescreen.recent.EntityProvider;
import com.hp.android.print.homescreen.recent.FailureReason;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads files for the "recent files" section.
 */
class RecentFilesLoader extends EntityLoader<EntityProvider<RecentFileItem>> {
    /**
     * The latest provider given to load; it becomes null once results are delivered or the load is
     * cancelled.
     */
    private EntityProvider<RecentFileItem> callback;
    private AsyncTask task = null;

    private void deliverResults(List<RecentFileItem> result) {
        if (callback != null) {
            // Taken and cleared before the call, so a load started from inside the callback
            // installs a new provider that this delivery does not wipe.
            EntityProvider<RecentFileItem> cb = callback;
            callback = null;

            // A null or empty list is reported as NO_FILES_AVAILABLE and never reaches
            // setEntities.
            if(result == null || result.isEmpty()) {
                cb.setFailure(FailureReason.NO_FILES_AVAILABLE);
            } else {
                cb.setEntities(result);
            }
        }
    }

    @Override
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }

        callback = null;
    }

    @Override
    public void load(@NonNull EntityProvider<RecentFileItem> provider) {
        callback = provider;

        if (task == null) {
            task = new AsyncTask<Void, Void, List<RecentFileItem>>() {
                @Override
                protected List<RecentFileItem> doInBackground(Void... params) {

                    FileSystemTools.clearLocalFilesFromDisk();
                    // Only files matching FileUtils.DOCUMENT_TYPES are asked for, and each is
                    // wrapped with a category taken from its name.
                    List<FileItem> files = (new LocalFileSource(new FileTypeFilter(FileUtils.DOCUMENT_TYPES))).getRecentFiles();

                    List<RecentFileItem> result = new ArrayList<RecentFileItem>();
                    for (FileItem file : files) {
                        result.add(new RecentFileItem(file));
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(List<RecentFileItem> result) {
                    // Cleared before delivery, so a load issued from the callback starts a new
                    // task instead of waiting on this finished one.
                    task = null;

                    deliverResults(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
