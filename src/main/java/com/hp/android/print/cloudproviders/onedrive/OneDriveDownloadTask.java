/*
 * Downloads one OneDrive entry into a local cache directory on a background thread and reports
 * progress, the file or an error type to a callback. doInBackground picks a directory with room,
 * checks the name, runs the download client and turns a non-OK status or an IOException into the
 * exception field. onPostExecute reads that field to choose between onComplete and onError.
 */
package com.hp.android.print.cloudproviders.onedrive;

import android.os.AsyncTask;

import com.hp.android.print.email.gmail.MailUtils;
import com.hp.android.print.file.FileErrorType;
import com.hp.android.print.file.FileItem;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.client.FileResponse;
import com.hp.eprint.client.ProgressListener;
import com.hp.eprint.onedrive.client.FileDownloadClient;
import com.hp.eprint.onedrive.model.ErrorCode;

import java.io.File;
import java.io.IOException;


public class OneDriveDownloadTask extends AsyncTask<Void, Integer, File> {
    public static final String TAG = OneDriveDownloadTask.class.getName();

    /**
     * Receiver of the task's results; its methods are called from onProgressUpdate and
     * onPostExecute.
     */
    public interface DownloadCallback {

        void onProgress(int progress);

        void onError(FileErrorType error);

        void onComplete(File downloadedFile);
    }

    private final DownloadCallback callback;
    private final FileItem fileEntry;
    private final String accessToken;
    /**
     * Set only in doInBackground, to an IOException or to a OneDriveException for a non-OK status;
     * null makes onPostExecute report completion.
     */
    private Exception exception;

    public OneDriveDownloadTask(final String accessToken, final FileItem fileEntry,
                                   final DownloadCallback callback) {

        this.accessToken = accessToken;
        this.fileEntry = fileEntry;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(final Void... params) {
        try {

            final String fileName = MailUtils.decodeMimeText(fileEntry.getName());
            // The entry size decides which storage is chosen; a null path means none has room and
            // ends the run as an IOException.
            String path = FileUtils.getAvailableStorageCacheDir(fileEntry.getSize());
            if (path == null) {
                throw new IOException("No storage has room for " + fileName);
            }
            // Rejects a name whose canonical form leaves the chosen directory, such as one with
            // ".." segments, before anything is written.
            if (!isInsideDir(path, new File(path + fileName))) {
                throw new IOException("Invalid file name: " + fileName);
            }

            FileDownloadClient downloadClient = new FileDownloadClient(null, accessToken);
            // Each percentage from the listener goes through publishProgress so it reaches the
            // callback via onProgressUpdate.
            FileResponse downloadResponse = downloadClient.download(fileEntry.getSubtitle(), (path + fileName), new ProgressListener()
            {
                @Override
                public void onProgress(int percentage) {
                    publishProgress(percentage);
                }
            });

            if (downloadResponse != null && downloadResponse.getStatusCode() == ErrorCode.OK.getCode()) {
                return downloadResponse.getBody();
            } else if(downloadResponse != null){
                // The status is mapped back to an ErrorCode so onPostExecute can tell NOT_FOUND
                // apart.
                ErrorCode errorCode = ErrorCode.fromCode(downloadResponse.getStatusCode());
                exception = new OneDriveException(errorCode);
                Logger.verbose(TAG, errorCode.getMessage());
            }
        } catch (IOException e) {
            Logger.verbose(TAG, "Onedrive Entry download. IO exception" + e.getMessage());

            exception = e;

        }
        return null;
    }

    /**
     * The base gets a trailing separator, so with dir "/cache/a" a file "/cache/ab/x" fails the
     * prefix test while "/cache/a/x" passes.
     */
    private static boolean isInsideDir(final String dir, final File file) throws IOException {
        final String basePath = new File(dir).getCanonicalPath();
        final String base = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    protected void onPostExecute(final File file) {
        if (exception == null) {
            callback.onComplete(file);
        } else if (exception instanceof OneDriveException && ((OneDriveException)exception).getErrorCode() == ErrorCode.NOT_FOUND.getCode()) {
            callback.onError(FileErrorType.FILE_NOT_FOUND_ERROR);
        } else {
            callback.onError(FileErrorType.DOWNLOADING_ERROR);
        }
        super.onPostExecute(file);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Only the first value is forwarded, matching the single percentage each publishProgress
        // call passes.
        callback.onProgress((progress[0]));
        super.onProgressUpdate(progress);
    }
}
