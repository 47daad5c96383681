/*
 * Downloads one Drive file's content to a local path on a background thread and reports progress
 * and the outcome to a FileOperationCallback. The parameters are the file id, the size as a
 * decimal string or null, and the destination path. A progress listener publishes whole
 * percentages, which reach the callback on the main thread. onPostExecute then calls onSuccess
 * with the file, or onError with DOWNLOADING_ERROR when an error was stored or no file came back.
 * When the task is cancelled, the listener deletes the partial file.
 */
package com.hp.android.print.cloudproviders.googledrive;

import android.support.annotation.NonNull;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.util.Preconditions;
import com.google.api.services.drive.Drive;
import com.hp.android.print.file.FileErrorType;
import com.hp.android.print.file.FileOperationCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class DownloadFileTask extends DriveAsyncTask<String, Integer, File> {

    /**
     * Divisor used to derive the download chunk size from the file size.
     */
    private static final int BITS_PER_BYTE = 8;

    private final FileOperationCallback<File> fileCallback;

    public DownloadFileTask(@NonNull final Drive drive, @NonNull final FileOperationCallback<File> callback) {
        super(drive);
        Preconditions.checkNotNull(callback);
        this.fileCallback = callback;
    }

    protected File downloadFile(String... params) {
        String fileId = params[0];
        // A null size string becomes 0, which skips chunk sizing; a non-numeric string throws
        // NumberFormatException here, before the try block.
        long sizeBytes = (params[1] != null) ? Long.valueOf(params[1]) : 0;
        String finalPath = params[2];

        File cacheFile = new File(finalPath);
        OutputStream outputStream = null;

        try {
            // Opening the stream creates the file at finalPath or truncates an existing one.
            outputStream = new FileOutputStream(cacheFile);
            Drive.Files.Get get = getDrive().files().get(fileId);

            MediaHttpDownloader downloader = get.getMediaHttpDownloader();
            downloader.setProgressListener(new DownloadProgressListener(cacheFile));
            // The chunk is one eighth of the size. For example, 4,000,000 bytes gives 500,000.
            // Sizes below 8 give 0, and results above MAXIMUM_CHUNK_SIZE are rejected; in both
            // cases the downloader's default chunk size stays in place.
            if(sizeBytes > 0) {
                int chunkSize = (int) (sizeBytes / BITS_PER_BYTE);
                if(chunkSize > 0 && chunkSize <= MediaHttpDownloader.MAXIMUM_CHUNK_SIZE) {
                    downloader.setChunkSize(chunkSize);
                }
            }

            get.executeMediaAndDownloadTo(outputStream);
        } catch (Exception e) {
            /** Timeout, connection refused, etc will be catch here. **/
            setError(e);
            // Any exception is stored through setError, so onDownloadResult reports
            // DOWNLOADING_ERROR.
            return null;
        } finally {
            // The stream is closed on every path; a failure to close also counts as an error and
            // returns null.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    setError(e);
                    return null;
                }
            }
        }
        return cacheFile;
    }

    @Override
    protected File computeInBackground(String... params) {
        return downloadFile(params);
    }

    protected void onDownloadResult(File result) {
        // Both checks are needed because DriveAsyncTask can store an account-removed error while
        // returning null without calling downloadFile.
        if (getError() == null && result != null) {
            fileCallback.onSuccess(result);
        } else {
            fileCallback.onError(FileErrorType.DOWNLOADING_ERROR);
        }
    }

    protected void onDownloadProgress(final Integer... progress) {
        fileCallback.onProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        onDownloadResult(file);
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        onDownloadProgress(values);
    }


    private class DownloadProgressListener implements MediaHttpDownloaderProgressListener {
        private final File outputFile;

        public DownloadProgressListener(final File outputFile) {
            this.outputFile = outputFile;
        }

        @Override
        public void progressChanged(final MediaHttpDownloader downloader) throws IOException {
            // Runs on the worker thread during the download; after cancellation it deletes the
            // partial file, and a failed delete throws an IOException out of the listener.
            if (isCancelled()) {
                if (!outputFile.delete()) {
                    throw new IOException("Could not delete cache file.");
                }
            } else {
                // getProgress is a fraction from 0 to 1; for example, 0.375 becomes 37.5 and is
                // published as 37.
                double progress = 100 * downloader.getProgress();
                publishProgress((int) (progress));
            }
        }
    }
}
