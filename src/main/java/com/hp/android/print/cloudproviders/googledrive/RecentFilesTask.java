/*
 * Collects up to a given number of supported files, newest modification first, excluding folders
 * and trashed items. It pages through Drive results and filters each page through isFileSupported.
 * It stops when the list is full, the task is cancelled, no next page exists, or a page comes back
 * empty. An IOException stores the error and yields null. onPostExecute then calls onSuccess with
 * the list, or reports an error type to the callback.
 */
package com.hp.android.print.cloudproviders.googledrive;

import android.support.annotation.NonNull;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.Preconditions;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.hp.android.print.cloudproviders.CloudFileDataSource;
import com.hp.android.print.file.FileErrorType;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileOperationCallback;
import com.hp.eprint.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class RecentFilesTask extends DriveAsyncTask<Integer, Void, List<FileItem>> {

    private static final String ORDER_MODIFIED_DESC = "modifiedTime desc";
    /**
     * nextPageToken is requested alongside the file fields so the loop can ask for later pages.
     */
    private static final String FILE_FIELDS = "files(id,mimeType,name,modifiedTime,size,webContentLink,webViewLink,thumbnailLink),nextPageToken";
    private final FileOperationCallback<List<FileItem>> callback;

    public RecentFilesTask(final Drive drive, @NonNull final FileOperationCallback<List<FileItem>> callback) {
        super(drive);
        Preconditions.checkNotNull(callback);
        this.callback = callback;
    }

    @Override
    protected List<FileItem> computeInBackground(Integer... params) {
        return fetchRecentFiles(params);
    }

    protected List<FileItem> fetchRecentFiles(Integer... params) {
        // The first parameter is required and gives the maximum number of supported files to
        // return.
        int limit = params[0];
        List<FileItem> recentFiles = new ArrayList<>();
        try {
            final String query = GoogleDriveUtils.combineQuery(GoogleDriveUtils.QUERY_NOT_FOLDER, "trashed = false");
            String nextPageToken = null;

            // For example, with a limit of 15, a first page of 15 files with 10 supported leads to
            // a second page request using the token. Collection stops as soon as 5 more supported
            // files are added. Every page asks for the limit as its size.
            while (!isCancelled() && recentFiles.size() < limit) {
                FileList fileList = getDrive().files().list()
                        .setQ(query)
                        .setOrderBy(ORDER_MODIFIED_DESC)
                        .setPageSize(limit)
                        .setFields(FILE_FIELDS)
                        .setPageToken(nextPageToken)
                        .execute();

                nextPageToken = fileList.getNextPageToken();

                List<File> files = fileList.getFiles();
                for (File file : files) {
                    FileItem toFileItem = GoogleDriveUtils.toFileItem(file);
                    if (CloudFileDataSource.isFileSupported(toFileItem)) {
                        recentFiles.add(toFileItem);
                    } else {
                        continue;
                    }
                    // The check follows each addition, so the list never exceeds the limit.
                    if (recentFiles.size() >= limit) {
                        break;
                    }
                }

                // Stop when there is no next page or the page came back empty
                if (StringUtils.isNullOrEmpty(nextPageToken) || files.isEmpty()) {
                    // A page with a token but no files would otherwise loop forever requesting
                    // empty pages.
                    break;
                }
            }
        } catch (IOException exception) {
            setError(exception);
            // Returning null routes onRecentFilesFetched to the error path.
            return null;
        }
        return recentFiles;
    }

    protected void onRecentFilesFetched(List<FileItem> result) {
        final Exception error = getError();
        if (isCancelled() || error != null || result == null) {
            if (error instanceof UserRecoverableAuthIOException) {
                callback.onError(FileErrorType.ACCOUNT_UNLINKED_ERROR);
            }
            callback.onError(FileErrorType.DATASOURCE_ERROR);
        } else {
            // Reached only with no stored error and a non-null list, which may be empty when no
            // supported files were found.
            callback.onSuccess(result);
        }
    }

    @Override
    protected void onPostExecute(List<FileItem> files) {
        onRecentFilesFetched(files);
    }
}
