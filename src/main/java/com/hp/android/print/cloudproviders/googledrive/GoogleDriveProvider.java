/*
 * Google Drive file source for the app's cloud browser. setProvider builds the Drive client from
 * the account's ACCOUNT_USERNAME, and every other method uses that client, so setProvider must run
 * first. open checks whether a folder holds any supported file. fetchRecentFiles and
 * fetchFolderContents cancel a running task of the same kind and start a new one on the thread
 * pool. fetchFile downloads into the cache directory. Throughout, a FileItem's subtitle carries
 * the Drive file id.
 */
package com.hp.android.print.cloudproviders.googledrive;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudAccount;
import com.hp.android.print.cloudproviders.CloudFileDataSource;
import com.hp.android.print.file.FileErrorType;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileOperationCallback;
import com.hp.android.print.file.FolderUpdateListener;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleDriveProvider extends CloudFileDataSource {
    private static final String TAG = GoogleDriveProvider.class.getName();
    /**
     * The recent-files and folder tasks are kept so a newer request can cancel them; the download
     * task is kept for cancel().
     */
    private RecentFilesTask recentTask;
    private DownloadFileTask downloadTask;
    private FileListTask folderTask;
    private Drive drive;

    private Drive getDrive() {
        return drive;
    }

    @Override
    public void setProvider(CloudAccount provider) {
        super.setProvider(provider);
        Map<String, Object> credentials = provider.getCredentials();
        // Expects credentials to contain ACCOUNT_USERNAME; the Drive client is rebuilt each time
        // the provider changes.
        drive = GoogleDriveUtils.createDriveService(EprintApplication.getAppContext(),
                credentials.get("ACCOUNT_USERNAME").toString());
    }

    @Override
    public void open(final FileItem item, final FolderUpdateListener listener) {
        // Runs through execute, the default executor, unlike the fetch methods, which use
        // THREAD_POOL_EXECUTOR.
        new FileListTask(
                getDrive(),
                new FileListTask.FileListCallback() {
                    @Override
                    public void onFilesLoaded(final FileList files) {
                        boolean isEmptyFolder = true;

                        // Stops at the first supported entry. A folder holding only unsupported
                        // files, or no files at all, is marked empty.
                        for (final com.google.api.services.drive.model.File file :
                                files.getFiles()) {
                            if (isFileSupported(GoogleDriveUtils.toFileItem(file))) {
                                isEmptyFolder = false;
                                break;
                            }
                        }
                        item.setEmpty(isEmptyFolder);
                        item.setChecked(false);
                        listener.onFolderUpdated(item);
                    }

                    @Override
                    public void onLoadFailed(final Exception e) {
                        Logger.warning(TAG, "Error validating folder items" +
                                " folder: " + item.getName() +
                                " Exception: " + e);
                        // A failed listing is treated as an empty folder, so the listener is still
                        // notified.
                        item.setEmpty(true);
                        item.setChecked(false);
                        listener.onFolderUpdated(item);
                    }
                }
        ).execute(item.getSubtitle());
    }

    @Override
    protected void fetchRecentFiles(FileOperationCallback<List<FileItem>> callback) {
        if (recentTask != null) {
            // Only a RUNNING task is cancelled; a PENDING one is replaced without being cancelled.
            if (recentTask.getStatus() == AsyncTask.Status.RUNNING) {
                recentTask.cancel(true);
            }
        }
        recentTask = new RecentFilesTask(getDrive(), callback);
        // 15 is the limit passed to RecentFilesTask: the number of supported recent files to
        // collect.
        recentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 15);
    }

    @Override
    protected void fetchFile(FileItem item, FileOperationCallback<java.io.File> callback) {
        String fileId = item.getSubtitle();
        // The path is the cache directory, then the file id, a dot and the name's extension. For
        // example, id abc and name report.pdf give <cache>abc.pdf, so downloading the same id
        // again overwrites that file.
        String localPath = FileUtils.getAvailableStorageCacheDir() + fileId +
                "." + FileUtils.extractFileExtension(item.getName());
        downloadTask = new DownloadFileTask(getDrive(), callback);
        // The size travels as a string; DownloadFileTask parses it back into a long.
        downloadTask.execute(fileId, String.valueOf(item.getSizeBytes()), localPath);
    }

    @Override
    protected void fetchFolderContents(FileItem folder, FileOperationCallback<List<FileItem>> callback) {
        if (folderTask != null) {
            if (folderTask.getStatus() == AsyncTask.Status.RUNNING) {
                folderTask.cancel(true);
            }
        }
        // Each folder task gets its own callback, so a cancelled folder task that reports late
        // delivers only to the request that started it.
        FolderListCallback taskCallback = new FolderListCallback();
        taskCallback.callback = callback;
        folderTask = new FileListTask(getDrive(), taskCallback);
        // A null folder sends a null id, which FileListTask lists as the root.
        folderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                folder == null ? null : folder.getSubtitle());
    }

    @Override
    public void cancel() {
        // Only the download task is cancelled here, and only while it is running and not already
        // cancelled.
        if (downloadTask != null) {
            if (downloadTask.getStatus() == AsyncTask.Status.RUNNING &&
                    !downloadTask.isCancelled()) {
                downloadTask.cancel(true);
            }
        }
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.cGoogleDrive);
    }

    /**
     * Forwards a folder listing to its request's callback, turning unlinked-account errors into
     * ACCOUNT_UNLINKED_ERROR.
     */
    private class FolderListCallback implements FileListTask.FileListCallback {

        /**
         * Assigned after construction in fetchFolderContents; the null checks below cover the case
         * where it was never set.
         */
        private FileOperationCallback<List<FileItem>> callback;

        @Override
        public void onFilesLoaded(FileList result) {
            if (callback != null) {
                List<FileItem> folderItems = new ArrayList<>();
                // Unlike open, every entry is converted, with no supported-file filter.
                for (File file : result.getFiles()) {
                    folderItems.add(GoogleDriveUtils.toFileItem(file));
                }
                callback.onSuccess(folderItems);
            }
        }

        @Override
        public void onLoadFailed(Exception e) {
            if (callback != null) {
                if (e instanceof UserRecoverableAuthIOException) {
                    callback.onError(FileErrorType.ACCOUNT_UNLINKED_ERROR);
                } else {
                    callback.onError(FileErrorType.DATASOURCE_ERROR);
                }
            }
        }
    }

}
