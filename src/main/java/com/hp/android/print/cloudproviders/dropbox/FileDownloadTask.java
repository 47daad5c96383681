/*
 * Downloads one Dropbox file off the main thread into a cache directory that has room for it. The
 * worker picks the directory, streams the file through FileUtils.copyStreamToFile while publishing
 * progress, and packs either the file or the caught exception into a Pair. On the main thread,
 * progress values and the final Pair go to the DownloadCallback: onDownloaded when no exception
 * was caught, onError otherwise.
 */
package com.hp.android.print.cloudproviders.dropbox;

import android.os.AsyncTask;
import android.util.Pair;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class FileDownloadTask extends AsyncTask<Void, Integer, Pair<File, Exception>> {

    /**
     * Every method is invoked on the main thread, from onProgressUpdate or onPostExecute.
     */
    interface DownloadCallback {

        void onProgress(int progress);

        void onDownloaded(File result);

        void onError(Exception e);

    }

    public static final String TAG = FileDownloadTask.class.getName();
    private final DbxClientV2 client;
    private final FileItem entry;
    private final DownloadCallback callback;

    FileDownloadTask(DbxClientV2 client,
                     FileItem entry,
                     DownloadCallback callback) {
        this.client = client;
        this.entry = entry;
        this.callback = callback;
    }

    @Override
    protected Pair<File, Exception> doInBackground(Void... params) {
        return downloadInBackground();
    }

    protected Pair<File, Exception> downloadInBackground(Void... params) {
        Exception exception = null;
        File resultFile = null;
        try {
            String name = entry.getName();
            long expectedSize = entry.getSize();
            // Storage is chosen by the entry's reported size. A null result means no location has
            // room, and the download fails before Dropbox is contacted.
            String path = FileUtils.getAvailableStorageCacheDir(expectedSize);
            if (path == null) {
                throw new IOException("No storage has room for " + name);
            }
            InputStream downloader = client.files().download(entry.getPath()).getInputStream();
            if (downloader == null) {
                throw new DbxException("Cannot open downloader input stream");
            }

            InputStream stream = new BufferedInputStream(downloader);
            // The target path is the directory string and the file name joined as is, so the
            // returned directory string decides whether a separator is present.
            resultFile = FileUtils.copyStreamToFile(path + name, stream, expectedSize,
                    new FileUtils.ProgressListener() {
                        @Override
                        public boolean onProgress(int progress) {
                            publishProgress(progress);
                            // Reports cancellation back to the copy through the return value.
                            // Published values reach onProgressUpdate on the main thread.
                            return !isCancelled();
                        }
                    });
            Logger.verbose(TAG, "Dropbox downloaded file: " + name);

        } catch (IOException e) {
            exception = e;
            Logger.verbose(TAG, "Dropbox Entry download. IO exception" + e.getMessage());
        } catch (DbxException e) {
            exception = e;
            Logger.verbose(TAG, "Dropbox Entry download. Dropbox exception" + e.getMessage());
        } catch (Exception e) {
            // Every failure, runtime ones included, ends up in the Pair, so onPostExecute receives
            // a result unless the task was cancelled.
            exception = e;
            Logger.verbose(TAG, "Dropbox Entry download. Generic exception" + e.getMessage());
        }

        return new Pair<>(resultFile, exception);
    }

    @Override
    protected void onPostExecute(Pair<File, Exception> result) {
        deliverDownload(result);
    }

    protected void deliverDownload(Pair<File, Exception> result) {
        // A null exception is read as success, and resultFile is delivered as is.
        if (result.second == null) {
            callback.onDownloaded(result.first);
        } else {
            callback.onError(result.second);
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        publishDownloadProgress(values);
    }

    protected void publishDownloadProgress(Integer... progressValues) {
        // Only the first published value is forwarded.
        callback.onProgress(progressValues[0]);

        super.onProgressUpdate(progressValues);
    }
}
