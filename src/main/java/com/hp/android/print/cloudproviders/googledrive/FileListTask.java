/*
 * Lists the children of one Drive folder, excluding trashed items, and returns only the listed
 * file fields. The items are ordered by the "folder" sort key. The first parameter is the folder
 * id; a missing or empty id means the root. The result goes to FileListCallback: onFilesLoaded for
 * a non-null list, otherwise onLoadFailed with the stored error, which may be null.
 */
package com.hp.android.print.cloudproviders.googledrive;

import android.support.annotation.NonNull;

import com.google.api.client.util.Preconditions;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.hp.eprint.utils.StringUtils;

import java.io.IOException;

class FileListTask extends DriveAsyncTask<String, Void, FileList> {

    /**
     * Value passed to the Drive list request's orderBy.
     */
    private static final String FOLDER_ORDER = "folder";
    private final FileListCallback callback;

    public FileListTask(@NonNull final Drive drive, @NonNull final FileListCallback callback) {
        super(drive);
        Preconditions.checkNotNull(callback);
        this.callback = callback;
    }

    protected FileList listFiles(String... params) {
        // A null params array, an empty array, or a null or empty first id all fall back to
        // "root".
        String id = params != null && params.length > 0 && StringUtils.isNotNullOrEmpty(params[0]) ? params[0] : "root";

        // Combines the parent-folder clause with "trashed = false".
        String query = GoogleDriveUtils.combineQuery(GoogleDriveUtils.buildParentQuery(id), "trashed = false");

        FileList files = null;
        try {
            files = getDrive().files().list()
                    .setQ(query)
                    .setFields("files(id,mimeType,name,modifiedTime,size,webContentLink,webViewLink,thumbnailLink)")
                    .setOrderBy(FOLDER_ORDER)
                    .execute();

        } catch (IOException exception) {
            // The I/O failure is stored and null is returned, so onFilesListed reports a failure.
            setError(exception);
        }
        return files;
    }

    @Override
    protected FileList computeInBackground(String... params) {
        return listFiles(params);
    }

    protected void onFilesListed(FileList result) {
        final Exception error = getError();
        // The error may be null here, for example when the result is null without an exception, so
        // onLoadFailed implementations must accept null.
        if (isCancelled() || error != null || result == null) {
            callback.onLoadFailed(error);
        } else {
            callback.onFilesLoaded(result);
        }
    }

    @Override
    protected void onPostExecute(FileList files) {
        onFilesListed(files);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancellation, so each run reaches
        // exactly one callback method.
        callback.onLoadFailed(getError());
    }

    interface FileListCallback {

        void onFilesLoaded(FileList files);

        void onLoadFailed(Exception error);
    }
}
