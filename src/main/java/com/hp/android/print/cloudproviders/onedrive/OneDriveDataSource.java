/*
 * Lazily created singleton CloudFileDataSource for OneDrive. Listings run on the thread pool in an
 * AsyncTask, which calls RootFolderClient for the root and FileListClient for a folder. Each
 * DriveItem is mapped with toFileItem, and success or a FileErrorType is reported on the main
 * thread. Downloads go through one OneDriveDownloadTask at a time, whose progress, error and
 * completion are passed on to the caller's callback.
 */
package com.hp.android.print.cloudproviders.onedrive;

import android.os.AsyncTask;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudFileDataSource;
import com.hp.android.print.file.FileErrorType;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileOperationCallback;
import com.hp.android.print.file.FolderUpdateListener;
import com.hp.android.print.utils.FileType;
import com.hp.eprint.onedrive.client.FileListClient;
import com.hp.eprint.onedrive.client.RootFolderClient;
import com.hp.eprint.onedrive.model.DriveItem;
import com.hp.eprint.onedrive.model.DriveItemList;
import com.hp.eprint.onedrive.model.ErrorCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of the linked OneDrive account: folders are listed from the drive, and a file is
 * downloaded by its drive item id, which its item keeps as the subtitle.
 */
public class OneDriveDataSource extends CloudFileDataSource {

    /** The scheme of the picture addresses that the OneDrive image handler serves. */
    public static final String CLOUD_NAME = "ONEDRIVE";

    /**
     * Created on the first getInstance call; the check is not guarded by a lock.
     */
    private static OneDriveDataSource instance;

    /**
     * The download in progress; a new fetchFile or a cancel call stops it.
     */
    private OneDriveDownloadTask downloadTask;

    private OneDriveDataSource() {
        // The singleton keeps the application context, not the context of a screen.
        this.context = EprintApplication.getAppContext();
    }

    public static OneDriveDataSource getInstance() {
        if (instance == null) {
            instance = new OneDriveDataSource();
        }
        return instance;
    }

    /**
     * Keeps the drive path as the path and the item id as the subtitle. Files get a size, 0 when
     * OneDrive gives none, and a type derived from the name. Images also get a preview address of
     * the form ONEDRIVE:<id>, for example ONEDRIVE:abc.
     */
    static FileItem toFileItem(DriveItem entry) {
        FileItem item = new FileItem();
        item.setName(entry.getName());
        item.setPath(entry.getPath());
        item.setSubtitle(entry.getId());
        item.setFile(entry.isFile());
        if (entry.isFile()) {
            Long size = entry.getFileSize();
            item.setSize(size != null ? size : 0);
            item.setFileType(FileType.fromFileName(entry.getName()));
            if (entry.isImage()) {
                item.setPreviewPath(CLOUD_NAME + ":" + entry.getId());
            }
        }
        return item;
    }

    /**
     * Maps a OneDriveException by its status code: unauthorized means the account must be linked
     * again, and not-found means the folder is missing. Any other exception, network failures
     * included, becomes a generic data-source error.
     */
    private static FileErrorType toErrorType(Exception e) {
        if (e instanceof OneDriveException && ((OneDriveException) e).getErrorCode() == ErrorCode.UNAUTHORIZED.getCode()) {
            return FileErrorType.ACCOUNT_UNLINKED_ERROR;
        }
        if (e instanceof OneDriveException && ((OneDriveException) e).getErrorCode() == ErrorCode.NOT_FOUND.getCode()) {
            return FileErrorType.FOLDER_NOT_FOUND_ERROR;
        }
        return FileErrorType.DATASOURCE_ERROR;
    }

    /** Lists a folder, or the drive root for none, off the main thread. */
    private void list(final FileItem folder, final boolean filesOnly,
                      final FileOperationCallback<List<FileItem>> callback) {
        // The token is read on the calling thread before the task starts, so every request of the
        // listing uses the same token.
        final String token = provider.getToken();
        // Run on the shared thread pool, so several listings can be in flight at once.
        new AsyncTask<Void, Void, List<FileItem>>() {
            private Exception error;

            @Override
            protected List<FileItem> doInBackground(Void... voids) {
                List<FileItem> items = new ArrayList<>();
                try {
                    List<? extends DriveItem> entries;
                    // A null folder, a null path or an empty path all list the root.
                    if (folder == null || folder.getPath() == null || folder.getPath().isEmpty()) {
                        entries = new RootFolderClient(null, token).listRootFolders();
                    } else {
                        DriveItemList list = new FileListClient(null, token).listItems(folder);
                        // A null list result gives an empty listing, not an error.
                        entries = list != null ? list.getItems() : new ArrayList<DriveItem>();
                    }
                    for (DriveItem entry : entries) {
                        // With filesOnly set, folders are dropped; for example, a root holding two
                        // folders and one file yields just the file.
                        if (!filesOnly || entry.isFile()) {
                            items.add(toFileItem(entry));
                        }
                    }
                } catch (Exception e) {
                    // Kept for onPostExecute, which then reports only the error and drops any
                    // items collected before it.
                    error = e;
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<FileItem> items) {
                if (error != null) {
                    callback.onError(toErrorType(error));
                } else {
                    callback.onSuccess(items);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void fetchFolderContents(FileItem fileItem, FileOperationCallback<List<FileItem>> callback) {
        list(fileItem, false, callback);
    }

    @Override
    protected void fetchRecentFiles(FileOperationCallback<List<FileItem>> callback) {
        // Recent files means the files at the root, without its folders.
        list(null, true, callback);
    }

    @Override
    protected void fetchFile(FileItem item, final FileOperationCallback<File> callback) {
        // Stops any earlier download first, so only one download runs at a time.
        cancel();
        downloadTask = new OneDriveDownloadTask(provider.getToken(), item, new OneDriveDownloadTask.DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onError(FileErrorType error) {
                callback.onError(error);
            }

            @Override
            public void onComplete(File downloadedFile) {
                callback.onSuccess(downloadedFile);
            }
        });
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancel() {
        if (downloadTask != null) {
            // cancel(true) also interrupts the background thread, and AsyncTask then skips
            // onPostExecute.
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    @Override
    public boolean isRecursive() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Listings are not cached here and each fetch goes to OneDrive, so refresh has nothing to do.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void open(FileItem item, FolderUpdateListener listener) {
        // Opening a folder only hands the item back to the listener; its contents are fetched
        // separately.
        listener.onFolderUpdated(item);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.cOneDrive);
    }
}
