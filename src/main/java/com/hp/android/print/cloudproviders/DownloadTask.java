/*
 * Downloads url on a background thread into the storage cache directory under fileName, forwarding
 * progress values to a FileOperationCallback. A status code other than OK, or an IOException,
 * leaves the result null. onDownloaded then reports DOWNLOADING_ERROR instead of success.
 * onDownloaded and onProgress are protected hooks that subclasses can override.
 */
package com.hp.android.print.cloudproviders;

import android.os.AsyncTask;

import com.hp.android.print.file.FileErrorType;
import com.hp.android.print.file.FileOperationCallback;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.onedrive.download.FileDownloader;
import com.hp.eprint.client.FileResponse;
import com.hp.eprint.client.ProgressListener;
import com.hp.eprint.onedrive.model.ErrorCode;

import java.io.File;
import java.io.IOException;

/**
 * Asynctask for downloading a file from the url
 */
public class DownloadTask extends AsyncTask<Void, Integer, File> {

    final private static String TAG = DownloadTask.class.getName();

    private FileOperationCallback<File> callback;
    private String url;
    private String fileName;

    public DownloadTask(String url, String fileName, FileOperationCallback<File> callback) {
        this.url = url;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(Void... params) {
        File downloaded = null;
        FileDownloader downloader = new FileDownloader();
        // No separator is added between this path and fileName.
        String basePath = FileUtils.getAvailableStorageCacheDir();

        FileResponse fileResponse;
        try {
            fileResponse = downloader.download(url, basePath + fileName, new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // publishProgress hands the value to onProgressUpdate on the main thread.
                    publishProgress(progress);
                }
            });
            // Only a status equal to ErrorCode.OK's code yields the body. Any other code leaves
            // downloaded null.
            if (fileResponse.getStatusCode() == ErrorCode.OK.getCode()) {
                downloaded = fileResponse.getBody();
            }
        } catch (IOException e) {
            Logger.warning(TAG, e.getMessage(), e);
        }
        return downloaded;
    }

    @Override
    protected void onPostExecute(File result) {
        onDownloaded(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onProgress(values);
    }

    protected void onDownloaded(File result) {
        if (result == null) {
            callback.onError(FileErrorType.DOWNLOADING_ERROR);
        } else {
            callback.onSuccess(result);
        }
    }

    protected void onProgress(Integer... values) {
        // Only the first published value is forwarded to the callback.
        callback.onProgress(values[0]);
    }

}
