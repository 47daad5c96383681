/*
 * Process-wide Dropbox file source. Folder listings run in DropboxFolderLoader and come back to
 * this object's onSuccess and onError, which convert metadata to FileItems for the listener saved
 * by fetchFolderContents. Recent files come from an incremental sync: ListFolderTask lists the
 * changes since the cursor kept in DROPBOX_CACHE preferences, then MetadataSyncTask applies them
 * to DropboxCacheStore and returns its recent files. Downloads run in FileDownloadTask. Thumbnails
 * are fetched on demand for DropboxThumbnailHandler through the DROPBOX: preview paths set in
 * toFileItem. All requests share one lazily built client tied to the current provider's token.
 */
package com.hp.android.print.cloudproviders.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dropbox.core.AccessErrorException;
import com.dropbox.core.BadResponseCodeException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.cloudproviders.CloudAccount;
import com.hp.android.print.cloudproviders.CloudFileDataSource;
import com.hp.android.print.cloudproviders.dropbox.cache.DropboxCacheStore;
import com.hp.android.print.file.FileErrorType;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.file.FileOperationCallback;
import com.hp.android.print.file.FolderUpdateListener;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages communication with the Dropbox service to retrieve documents and folders.
 */
public class DropboxDataSource extends CloudFileDataSource implements DropboxFolderLoader.FolderListCallback {

    /**
     * Used as the preview URI scheme, so it must match the scheme DropboxThumbnailHandler checks.
     */
    static final String SCHEME = "DROPBOX";
    static final String CACHE_PREFS = "DROPBOX_CACHE";
    /**
     * Holds the list cursor saved after each sync. When it is absent, the next recent-files fetch
     * lists the whole account from the root.
     */
    static final String CURSOR_KEY = "DROPBOX_CURSOR";

    private static String TAG = DropboxDataSource.class.getName();
    private static DropboxDataSource instance = null;
    /**
     * Built on first use from the provider's token and cleared by setProvider.
     */
    private DbxClientV2 client;
    private ListFolderTask listTask;
    /**
     * Only one download is tracked, and a new fetchFile cancels the previous one.
     */
    private FileDownloadTask downloadTask;
    private DropboxFolderLoader syncTask;

    /**
     * Receives the results of the latest fetchFolderContents call through this object's own
     * onSuccess and onError.
     */
    private FileOperationCallback<List<FileItem>> listener;

    private DropboxDataSource() {
        this.context = EprintApplication.getAppContext();
    }

    /**
     * Maps file and folder metadata. Any other kind, such as a deleted entry, gets only its name
     * and path, and its file flag is left unset.
     */
    static FileItem toFileItem(Metadata entry) {
        FileItem item = new FileItem();
        item.setName(entry.getName());
        item.setPath(entry.getPathDisplay());

        if (entry instanceof FileMetadata) {
            item.setFile(true);

            FileMetadata fileEntry = (FileMetadata) entry;
            item.setSize(fileEntry.getSize());
            item.setModified(fileEntry.getServerModified());
            FileType fileType = FileType.fromFileName(entry.getName());
            item.setFileType(fileType);

            // Only PNG and JPEG files under 20 MB get a thumbnail preview
            boolean isImage = item.getSizeBytes() < 20971520L
                    && fileType != null
                    && (fileType.equals(FileType.PNG) || fileType.equals(FileType.JPEG));
            // The limit 20971520 is 20 × 1024 × 1024 bytes. For example, a 5 MB JPEG at
            // /Trips/photo.jpg gets the preview path DROPBOX:/Trips/photo.jpg, while a 25 MB JPEG
            // or any file that is not PNG or JPEG gets none.
            item.setHasThumbnail(isImage);
            if (isImage) {
                item.setPreviewPath(SCHEME + ":"
                        + entry.getPathDisplay());
            }

        } else if (entry instanceof FolderMetadata) {
            item.setFile(false);
        }
        return item;
    }

    private boolean isAccountUnlinked(Exception e) {
        // An SDK access error and a plain HTTP 401 are both treated as an unlinked account and
        // become ACCOUNT_UNLINKED_ERROR in the callers below.
        return e instanceof AccessErrorException || (e instanceof BadResponseCodeException
                && ((BadResponseCodeException) e).getStatusCode() == 401);
    }

    private boolean isNotFoundError(Exception e) {
        return e instanceof BadResponseCodeException
                && ((BadResponseCodeException) e).getStatusCode() == 404;
    }

    public static DropboxDataSource getInstance() {
        if (instance == null) {
            instance = new DropboxDataSource();
        }
        return instance;
    }

    public static void clearCache() {
        // Empties the local file cache and forgets the cursor. The next recent-files fetch then
        // starts a full listing with no start cursor, so MetadataSyncTask clears and rebuilds the
        // table.
        DropboxCacheStore.getInstance().reset();
        // We also need to remove de cache cursor cached in prefs
        Context context = EprintApplication.getAppContext();
        SharedPreferences cachePrefs = context.getSharedPreferences(
                CACHE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = cachePrefs.edit();
        edit.remove(CURSOR_KEY);
        edit.apply();
    }

    private String getCursor() {
        SharedPreferences cachePrefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);

        // Null when no sync has been saved yet, or after clearCache.
        return cachePrefs.getString(CURSOR_KEY, null);
    }

    private DbxClientV2 getClient() {
        if (client == null) {
            String userAgent = "ExamplePrint";
            DbxRequestConfig config = DropboxAuthenticator.requestConfig(userAgent);
            // The token is captured only here. A change of account takes effect only after
            // setProvider clears the client.
            client = new DbxClientV2(config, provider.getToken(), DropboxAuthenticator.HOST);
        }

        return client;
    }

    InputStream getThumbnailStream(String path) {
        InputStream stream = null;
        try {
            // Requests a 128×128 JPEG thumbnail. Any failure is logged and yields null, and a
            // non-null stream is left for the caller to close.
            stream = getClient().files().getThumbnailBuilder(path)
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W128H128).start().getInputStream();
        } catch (Exception e) {
            Logger.warning(TAG, e.getMessage(), e);
        }
        return stream;
    }

    @Override
    public void setProvider(CloudAccount provider) {
        super.setProvider(provider);
        // Drops the client built with the previous account's token.
        this.client = null;
    }

    @Override
    public void open(final FileItem item, final FolderUpdateListener listener) {
        String path = item.getPath();
        // Lists the folder only to decide whether it holds any supported file. The item is updated
        // in place and handed back through the listener.
        DropboxFolderLoader task = new DropboxFolderLoader(getClient(), path,
                new DropboxFolderLoader.FolderListCallback() {
                    @Override
                    public void onError(final String path, DbxException e) {
                        Logger.warning(TAG, "Error validating folder items folder: " + path
                                + " Exception: " + e.getMessage());

                        // A listing error marks the folder empty instead of reporting the failure.
                        item.setEmpty(true);
                        item.setChecked(false);
                        listener.onFolderUpdated(item);
                    }

                    @Override
                    public void onSuccess(final String path, List<Metadata> entries) {
                        boolean noItems = true;
                        // Stops at the first supported entry, so noItems stays true only when no
                        // entry qualifies, which includes an empty folder.
                        for (Metadata item : entries) {
                            FileItem entry = toFileItem(item);
                            if (isFileSupported(entry)) {
                                noItems = false;
                                break;
                            }
                        }

                        item.setEmpty(noItems);
                        item.setChecked(false);
                        listener.onFolderUpdated(item);
                    }
                });

        task.execute();
    }

    @Override
    public void onError(String path, DbxException e) {
        // Maps SDK errors onto the app's error types: an unlinked account, a 404 as a missing
        // folder, and anything else as a generic data source error.
        if (isAccountUnlinked(e)) {
            listener.onError(FileErrorType.ACCOUNT_UNLINKED_ERROR);
        } else if (isNotFoundError(e)) {
            listener.onError(FileErrorType.FOLDER_NOT_FOUND_ERROR);
        } else {
            listener.onError(FileErrorType.DATASOURCE_ERROR);
        }
    }

    @Override
    public void onSuccess(String folderPath, List<Metadata> entries) {
        List<FileItem> items = new ArrayList<>();
        for (Metadata entry : entries) {
            items.add(toFileItem(entry));
        }

        // Every entry is converted, including folders and unsupported files, with no filtering at
        // this step.
        this.listener.onSuccess(items);
    }

    @Override
    protected void fetchRecentFiles(final FileOperationCallback<List<FileItem>> callback) {
        // While a listing is still running, further calls are ignored and their callbacks are
        // never invoked.
        if (listTask == null || listTask.getStatus() != AsyncTask.Status.RUNNING) {

            String cursor = getCursor();
            listTask = new ListFolderTask(getClient(), cursor,
                    new ListFolderTask.ListFolderCallback() {
                        @Override
                        public void onError(DbxException e) {
                            if (isAccountUnlinked(e)) {
                                callback.onError(FileErrorType.ACCOUNT_UNLINKED_ERROR);
                            } else {
                                callback.onError(FileErrorType.DATASOURCE_ERROR);
                            }
                        }

                        @Override
                        public void onSuccess(List<Metadata> results, String folderPath,
                                                 String newCursor) {
                            // Listing and cache update are chained. The entries, the start cursor
                            // (passed in the folderPath slot) and the new cursor go to
                            // MetadataSyncTask, which stores the cursor and answers with the
                            // cached recent files.
                            new MetadataSyncTask(results, folderPath, newCursor, callback)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
            listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void fetchFile(FileItem entry, final FileOperationCallback<File> callback) {
        // A cancelled AsyncTask skips onPostExecute, so the replaced download's callback gets no
        // result at all.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = new FileDownloadTask(getClient(), entry, new FileDownloadTask.DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onDownloaded(File result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                if (isAccountUnlinked(e)) {
                    callback.onError(FileErrorType.ACCOUNT_UNLINKED_ERROR);
                } else {
                    // A 404 during a download becomes FILE_NOT_FOUND_ERROR, and every other
                    // failure becomes DOWNLOADING_ERROR.
                    if (e instanceof BadResponseCodeException && ((BadResponseCodeException) e).getStatusCode() == 404) {
                        callback.onError(FileErrorType.FILE_NOT_FOUND_ERROR);
                    } else {
                        callback.onError(FileErrorType.DOWNLOADING_ERROR);
                    }
                }
            }
        });
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void fetchFolderContents(final FileItem folder, final FileOperationCallback<List<FileItem>> callback) {
        // Saved for onSuccess and onError above. A newer call replaces it, so loader results go to
        // the latest caller's callback.
        listener = callback;
        String folderPath = null;

        if (folder != null) {
            folderPath = folder.getPath();
        }
        // Only a running load is cancelled before the replacement starts on the thread pool.
        if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
            syncTask.cancel(true);
        }

        syncTask = new DropboxFolderLoader(getClient(), folderPath, this);
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancel() {
        // Only downloads are cancelled; listings and folder loads keep running.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.cancel(true);
        }
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.cDropbox);
    }
}
