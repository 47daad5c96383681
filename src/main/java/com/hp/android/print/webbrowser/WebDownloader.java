/*
 * Downloads one URL to local storage in an AsyncTask while a progress dialog shows the percentage.
 * startDownload wires a DownloadProgressHandler, which drives the dialog views owned by
 * WebDownloader, into a DownloadTask and runs it. The task reports through that handler on the UI
 * thread. In the background it fetches with OkHttp, picks a file name from Content-Disposition or
 * the URL path, and picks a directory with room for the content length before copying the body.
 * Success returns the file URI through DownloadCallback; failure shows an error dialog, and
 * cancelling either dialog reports onCancelled.
 */
package com.hp.android.print.webbrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Random;

/**
 * Utility class which handle download of remote file
 * Implemented in lean way to support downloading file pointed by URL
 */
public class WebDownloader {

    private static final String LOG_TAG = WebDownloader.class.getName();

    /**
     * State codes passed from the task to the handler: the first shows the progress dialog, and
     * the other two select which error message appears.
     */
    private static final int STATE_SHOW_PROGRESS = 0;
    private static final int STATE_NO_SPACE = 1;
    private static final int STATE_FAILED = 2;

    public interface DownloadCallback {
        void onFileDownloaded(Uri uri);

        void onCancelled();
    }

    private ProgressBar progressBar;
    private TextView percentageLabel;
    /**
     * One dialog per WebDownloader, built once in the constructor and reused by every download it
     * starts.
     */
    private Dialog progressDialog;

    public WebDownloader(Context context) {
        createDialog(context);
    }

    private void createDialog(Context context) {
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.web_downloader_progress_bar);
        // Cancelable, so the back key fires the cancel listener set in startDownload.
        progressDialog.setCancelable(true);
        progressBar = (ProgressBar) progressDialog.findViewById(R.id.web_downloader_pgr_bar);
        // Starts at 1 of 100 until the first progress update arrives.
        progressBar.setProgress(1);
        progressBar.setMax(100);
        percentageLabel = (TextView) progressDialog.findViewById(R.id.web_downloader_lbl_percentage);
    }

    /**
     * The context is used for the error dialogs. The returned task lets the caller cancel
     * directly; in that case only onCancelled dismisses the dialog and the callback is not told.
     */
    public DownloadTask startDownload(Context context, String url, String cookie, final DownloadCallback callback) {
        DownloadProgressHandler downloadProgressHandler = new DownloadProgressHandler(context, callback);
        final DownloadTask task = new DownloadTask(cookie, callback, downloadProgressHandler);
        // The listener is replaced on each call, so cancelling the shared dialog only reaches the
        // most recent task.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                callback.onCancelled();
                // cancel(true) interrupts the background read, and the task's onCancelled then
                // runs instead of onPostExecute.
                task.cancel(true);
            }
        });
        task.execute(url);
        return task;
    }

    private class DownloadProgressHandler implements DownloadTask.ProgressListener {

        private Context context;
        private DownloadCallback callback;

        private DownloadProgressHandler(Context context, DownloadCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onStateChanged(int state) {
            // 0 means no error dialog; the progress state and unknown codes leave it unset.
            int label = 0;
            switch (state) {
                case STATE_SHOW_PROGRESS:
                    progressDialog.show();
                    break;
                case STATE_NO_SPACE:
                    label = R.string.cNoAvailableSpace;
                    break;
                case STATE_FAILED:
                    label = R.string.cWeHadProblemDownloading;
                    break;
            }
            if (label != 0) {
                // Cancelling the error dialog is how a failed download reaches the callback, as
                // onCancelled.
                DialogUtils.showErrorDialog(context, label).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        callback.onCancelled();
                    }
                });
            }
        }

        @Override
        public void onProgressChanged(String percents) {
            if (percents != null) {
                // Example: "42" shows "42%" and sets the bar to 42.
                percentageLabel.setText(percents.concat("%"));
                try {
                    progressBar.setProgress(Integer.valueOf(percents));
                } catch (IllegalArgumentException ignore) {
                    progressBar.setProgress(0);
                }
            }
        }

        @Override
        public void onDismissRequested(int state) {
            // Only the progress state has a dialog to dismiss; other codes are ignored.
            switch (state) {
                case STATE_SHOW_PROGRESS:
                    progressDialog.dismiss();
                    break;
            }
        }

    }

    /**
     * The private constructor means instances come only from startDownload. The task takes the URL
     * as input, publishes percent strings, and returns whether the file was saved.
     */
    public static class DownloadTask extends AsyncTask<String, String, Boolean> {

        interface ProgressListener {
            void onProgressChanged(String percents);

            void onStateChanged(int state);

            void onDismissRequested(int state);
        }

        private String cookie;
        private ProgressListener progressListener;
        private DownloadCallback callback;
        private String fileName;
        private String fileExtension;
        /**
         * Set only when no storage directory has room; it decides which error message
         * onDownloadFinished requests.
         */
        private boolean lowSpace = false;

        private static final String COOKIE_HEADER = "Cookie";
        private static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
        private static final String CONTENT_TYPE_HEADER = "Content-Type";

        private static final String FILENAME_PREFIX = "filename=\"";
        private static final String FILENAME_STAR_UTF8_PREFIX = "filename*=utf8'\"";
        private static final String FILENAME_STAR_PREFIX = "filename*=UTF-8''";
        private static final String CHARSET_UTF8 = "UTF-8";

        /**
         * Sent as the request's Content-Type header and not checked against the response.
         */
        private static final String HTML_CONTENT_TYPE = "text/html; charset=utf-8";

        private DownloadTask(String cookie, DownloadCallback callback, ProgressListener progressListener) {
            this.cookie = cookie;
            this.callback = callback;
            this.progressListener = progressListener;
        }

        private String parseFileName(Response connection) {
            String fileName = "";
            // Each ';'-separated part is tested against the three prefixes, and a later match
            // overwrites an earlier one. Example: attachment; filename="a.pdf";
            // filename*=UTF-8''b%20c.pdf first yields a.pdf; then the last part matches only the
            // third prefix and yields "b c.pdf", which is returned. Without the header or any
            // match the result is empty.
            String disposition = connection.headers().get(CONTENT_DISPOSITION_HEADER);
            if (disposition != null) {
                String[] values = disposition.split(";");
                for (String value : values) {
                    if (value.contains(FILENAME_PREFIX))
                        fileName = extractValue(value, FILENAME_PREFIX);
                    else if (value.contains(FILENAME_STAR_UTF8_PREFIX))
                        fileName = extractValue(value, FILENAME_STAR_UTF8_PREFIX);
                    else if (value.contains(FILENAME_STAR_PREFIX))
                        fileName = extractValue(value, FILENAME_STAR_PREFIX);
                }
            }
            return fileName;
        }

        private String extractValue(String value, String prefix) {
            // Removes every occurrence of the prefix, trims, drops one trailing quote, then
            // URL-decodes, turning %xx escapes and '+' into characters.
            String newValue = value.replace(prefix, "").trim();
            if (newValue.endsWith("\"")) {
                newValue = newValue.substring(0, newValue.length() - 1);
            }
            try {
                // A malformed % escape throws IllegalArgumentException. It is not caught here and
                // ends the download through the catch in downloadFile.
                newValue = URLDecoder.decode(newValue, CHARSET_UTF8);
            } catch (UnsupportedEncodingException e) {
                Logger.warning(LOG_TAG, e.getMessage(), e);
            }
            return newValue;
        }

        private static String lastPathSegment(String name) {
            if (name == null) {
                return null;
            }
            // Takes the text after the last slash or backslash, so a header name like
            // dir/sub/x.pdf becomes x.pdf. Without a separator the index is -1 and the whole name
            // is kept.
            int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            return name.substring(separator + 1);
        }

        private String getFileExtension(Response connection) {
            // A missing or unmapped Content-Type yields an empty extension, which makes
            // downloadFile give up before writing anything.
            FileType fileType = FileType.fromMimeType(connection.headers().get(CONTENT_TYPE_HEADER));

            return fileType != null ? fileType.getDefaultExtension() : "";
        }

        /**
         * Downloads all URLs in array
         *
         * @param sUrl the urls of files to download (actually it is only one url)
         * @return the success flag
         */
        protected Boolean downloadFile(String... sUrl) {
            // Any exception inside returns false with lowSpace unset, which shows the generic
            // failure. True is returned only after the whole body has been copied, and the finally
            // block closes whichever streams were opened.
            int count;

            InputStream input = null;
            OutputStream output = null;

            try {
                try {

                    OkHttpClient client = new OkHttpClient();
                    // A new client is created for each download and restricted to HTTP/1.1.
                    client.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(sUrl[0]);
                    requestBuilder.get();
                    requestBuilder.addHeader(CONTENT_TYPE_HEADER, HTML_CONTENT_TYPE);
                    // The cookie header is added only when a non-empty cookie was given.
                    if (cookie != null && cookie.length() > 0) {
                        requestBuilder.addHeader(COOKIE_HEADER, cookie);
                    }
                    Response connection = client.newCall(requestBuilder.build()).execute();
                    // Any non-2xx status closes the body and fails without touching storage.
                    if (!connection.isSuccessful()) {
                        Logger.info(LOG_TAG, "Download failed with status: " + connection.code());
                        connection.body().close();
                        return false;
                    }
                    fileExtension = getFileExtension(connection);
                    if (fileExtension.isEmpty()) {
                        return false;
                    }
                    String fileNameTemp = lastPathSegment(parseFileName(connection));
                    // The length is -1 when the server gives none; the progress code below falls
                    // back to a counter in that case.
                    long lengthOfFile = connection.body().contentLength();
                    Logger.info(LOG_TAG, "Length of file: " + lengthOfFile);

                    //check free space
                    String downloadDirectory = FileUtils.findStorageDir(lengthOfFile);

                    // findStorageDir returns null when no directory has room for the length, and
                    // this is the only case that sets lowSpace.
                    if (downloadDirectory == null) {
                        //no enough space to download the file
                        Logger.info(LOG_TAG, "Not enough space to download the file");
                        lowSpace = true;
                        return false;
                    }

                    // A name from the header wins; otherwise the name comes from the URL path.
                    if (!TextUtils.isEmpty(fileNameTemp)) {
                        fileName = downloadDirectory + fileNameTemp;
                    } else {
                        URL remoteFile = new URL(sUrl[0]);
                        String fileFromUrl = remoteFile.getFile();

                        // we create random local name only if file has no extension
                        if (TextUtils.isEmpty(MimeTypeMap.getFileExtensionFromUrl(fileFromUrl)) && !TextUtils.isEmpty(fileExtension)) {
                            // Example: a URL path with no extension and a pdf type gets a random
                            // non-negative number as its name, such as 123.pdf, in the storage
                            // directory.
                            fileName = downloadDirectory + new Random().nextInt(Integer.MAX_VALUE) + "." + fileExtension;
                        } else {
                            // Otherwise the last path segment is URL-decoded and passed through
                            // lastPathSegment again, so an encoded slash such as a%2Fb.pdf still
                            // ends up as b.pdf.
                            fileName = fileFromUrl.substring(fileFromUrl.lastIndexOf('/') + 1, fileFromUrl.length());
                            fileName = downloadDirectory + lastPathSegment(URLDecoder.decode(fileName, "UTF-8"));
                        }
                    }

                    // The check is case-sensitive: report gains .pdf, report.pdf is kept, and
                    // report.PDF becomes report.PDF.pdf.
                    if (!fileName.endsWith(fileExtension)) {
                        fileName += "." + fileExtension;
                    }

                    Logger.info(LOG_TAG, "FILENAME: " + fileName);
                    // download the file
                    input = new BufferedInputStream(connection.body().byteStream());
                    // Output stream
                    output = new FileOutputStream(fileName);

                    // Reads and writes in 1 KB chunks; FileOutputStream replaces any existing file
                    // of the same name.
                    byte data[] = new byte[1024];

                    long total = 0;

                    int progressWhenNoMaxFilesize = 1;
                    while ((count = input.read(data)) != -1) {
                        total += count;

                        output.write(data, 0, count);

                        // Example: 512 of 2048 bytes gives 25. The product is computed in long, so
                        // large files don't overflow.
                        if (lengthOfFile > 0) {
                            // if have total file size, we use it to display progress
                            publishProgress("" + (int) ((total * 100) / lengthOfFile));
                        } else {
                            // else we show just counting {1-100%}
                            if (progressWhenNoMaxFilesize <= 99) {
                                // Without a length, each chunk advances a counter from 1 to 99 and
                                // then holds, so this progress does not track bytes.
                                publishProgress("" + progressWhenNoMaxFilesize);
                                progressWhenNoMaxFilesize++;
                            }
                        }
                    }

                } catch (Exception e) {
                    // Also catches failures from a cancel that interrupts the read.
                    Logger.warning(LOG_TAG, "Exception downloading a file", e);
                    return false;
                }
                return true;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Logger.warning(LOG_TAG, "error while closing output stream", e);
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Logger.warning(LOG_TAG, "error while closing input stream", e);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only dismisses the progress dialog; the callback is told by the dialog's cancel
            // listener, not here.
            progressListener.onDismissRequested(STATE_SHOW_PROGRESS);
        }

        protected void onDownloadFinished(Boolean success) {
            if (success) {
                // On success the dialog is dismissed first; then an analytics event is sent with
                // the extension, and the callback receives a file URI for the saved path.
                progressListener.onDismissRequested(STATE_SHOW_PROGRESS);

                final Uri localUri = Uri.fromFile(new File(fileName));

                if (fileExtension != null) {
                    Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_WEB_DOWNLOADING.getUrl(), fileExtension);
                    EprintApplication.getAppContext().startService(intent);
                }

                callback.onFileDownloaded(localUri);
            } else { // success==false
                progressListener.onDismissRequested(STATE_SHOW_PROGRESS);
                // On failure, after progress is dismissed, either the no-space or the generic
                // error dialog is shown.
                if (lowSpace) {
                    progressListener.onStateChanged(STATE_NO_SPACE);
                } else {
                    progressListener.onStateChanged(STATE_FAILED);
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {
            return downloadFile(sUrl);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadFinished(result);
        }

        /**
         * Runs on the UI thread before the background work, so the dialog is visible before the
         * request starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //we show progress of downloading to the user
            progressListener.onStateChanged(STATE_SHOW_PROGRESS);
        }

        /**
         * Updating progress bar
         */
        protected void reportProgress(String... progress) {
            // setting progress percentage
            progressListener.onProgressChanged(progress[0]);
        }

        /**
         * Runs on the UI thread, which lets the handler update views; only the first published
         * value is used.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            reportProgress(progress);
        }

    }

}
