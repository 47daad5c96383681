/*
 * Downloads one URL into a storage cache directory on a background AsyncTask while a progress
 * dialog shows the percentage, then gives the saved file's URI to a listener. downloadUrl stores
 * the URL, content type, cookies and listener in fields, builds the dialog and starts
 * DownloadFileAsync. The task sends a GET request and picks a file name from Content-Disposition,
 * the URL path or a random number. It streams the body to disk, and its UI-thread callbacks either
 * report the URI or show an error dialog. The background thread reads the fields set by
 * downloadUrl and writes fileName, which onPostExecute then reads.
 */
package com.hp.android.print.webbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloaderHelper {

    private static final String TAG = DownloaderHelper.class.getName();

    /**
     * Only this id is acted on by showDialog and dismissDialog; any other id shows or dismisses
     * nothing.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Only Content-Disposition values containing this word are searched for a file name.
     */
    private static final String ATTACHMENT = "attachment";
    private static final String FILE_NAME_IDENTIFIER = "filename=\"";
    private static final String FILE_NAME_IDENTIFIER_UTF_8 = "filename*=utf8'\"";

    private static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    private static final String HEADER_COOKIE = "Cookie";

    /**
     * The calling activity.
     */
    private Activity mActivity;

    /**
     * The intent instance that started this activity.
     */
    private Intent mIntent;
    /**
     * Rebuilt on every downloadUrl call, so the bar and label below always belong to the latest
     * dialog.
     */
    private Dialog mProgressDialog;
    private ProgressBar mProgressBar;
    private TextView lblDownloadPercentage;
    /**
     * Used both as the appended file extension and as the analytics label.
     */
    private String contentType;
    /**
     * Full path written by the background thread and read in onPostExecute to build the result
     * URI.
     */
    private String fileName;
    private String url;
    private String cookies;
    private OnDownloadFinishListener mListener;

    /**
     * Keeps the activity's intent only for showMessage.
     */
    DownloaderHelper(Activity aActivity) {
        mActivity = aActivity;
        mIntent = aActivity.getIntent();
    }

    /**
     * Returns at once with aCookies unchanged; the result arrives later through the listener. The
     * fields set here are read by the task, so they hold the values of the latest call.
     */
    public String downloadUrl(String aUrl, String aContentType, String aCookies, OnDownloadFinishListener listener) {
        mListener = listener;
        url = aUrl;
        contentType = aContentType;
        cookies = aCookies;
        initializeProgressDialog();
        DownloadFileAsync downloadTask = new DownloadFileAsync();
        downloadTask.execute(url);
        return aCookies;
    }

    private void initializeProgressDialog() {
        mProgressDialog = new Dialog(mActivity);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setContentView(R.layout.web_downloader_progress_bar);
        mProgressBar = (ProgressBar) mProgressDialog.findViewById(R.id.web_downloader_pgr_bar);
        // Progress starts at 1 of 100 so the bar is not empty before the first update.
        mProgressBar.setProgress(1);
        mProgressBar.setMax(100);
        lblDownloadPercentage = (TextView) mProgressDialog.findViewById(R.id.web_downloader_lbl_percentage);
    }

    /**
     * Percent-encodes the name, e.g. "a b.pdf" becomes "a+b.pdf". UTF-8 is always supported in
     * Java, so the empty fallback is not expected to be returned.
     */
    private String getEncodedUTF8Filename(String aFileName) {
        String resultFileName = "";
        try {
            resultFileName = URLEncoder.encode(aFileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Don't log anything since we used a standard way to encode the file name
        }

        return resultFileName;
    }

    /**
     * Removes every occurrence of the key, then drops the last character as the closing quote,
     * e.g. filename="a b.pdf" gives "a b.pdf" and then "a+b.pdf".
     */
    private String extractFileName(String contentDisposition, String fileNameKey) {
        String fileNameFinal = "";
        fileNameFinal = contentDisposition.replace(fileNameKey, "");
        // Removing the last "
        fileNameFinal = fileNameFinal.substring(0, fileNameFinal.length() - 1);
        return getEncodedUTF8Filename(fileNameFinal);
    }

    /**
     * Parameters are the URL, progress values are percentage strings, and the result is true only
     * for a finished download. noStorageAvailable chooses the error message.
     */
    class DownloadFileAsync extends AsyncTask<String, String, Boolean> {
        private boolean noStorageAvailable = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling the dialog calls cancel(true), which interrupts the worker; AsyncTask
            // then runs onCancelled instead of onPostExecute.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    DownloadFileAsync.this.cancel(true);

                }
            });
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected Boolean doInBackground(String... aUrl) {


            int count;
            InputStream in = null;
            OutputStream output = null;
            boolean UnSuccesfulDownload = false;

            try {

                HttpGet request = new HttpGet(aUrl[0]);
                // The Cookie header is sent only for a non-empty cookie string.
                if (cookies != null && cookies.length() > 0) {
                    request.addHeader(HEADER_COOKIE, cookies);
                }
                HttpClient mHttpClient = new DefaultHttpClient();
                HttpResponse response = mHttpClient.execute(request);
                // An error status fails the download before its body is saved.
                int statusCode = response.getStatusLine().getStatusCode();
                // Non-2xx statuses throw, so the catch below turns them into a failed result.
                if (statusCode < 200 || statusCode >= 300) {
                    throw new IOException("Download failed with status: " + statusCode);
                }
                String fileNameFinal = "";


                // Names are compared case-sensitively; if several segments match, the last one
                // wins.
                Header[] headers = response.getAllHeaders();
                for (Header header : headers) {
                    Log.d(TAG, "Headers: " + header.toString());
                    if (header.getName().equals(HEADER_CONTENT_DISPOSITION)) {
                        String contentDispositionValue = header.getValue();

                        if (contentDispositionValue.contains(ATTACHMENT)) {
                            String[] contentDispositionValues = contentDispositionValue.split(";");

                            for (String contentDisposition : contentDispositionValues) {

                                // The plain form is checked before the utf8 form, so a segment is
                                // parsed at most once.
                                if (contentDisposition.contains(FILE_NAME_IDENTIFIER)) {
                                    fileNameFinal = extractFileName(contentDisposition, FILE_NAME_IDENTIFIER);
                                } else {
                                    if (contentDisposition.contains(FILE_NAME_IDENTIFIER_UTF_8)) {
                                        fileNameFinal = extractFileName(contentDisposition, FILE_NAME_IDENTIFIER_UTF_8);
                                    }
                                }
                            }
                        }
                    }
                }

                HttpEntity oHttpEntity = response.getEntity();
                long lenghtOfFile = oHttpEntity.getContentLength();
                Log.d(TAG, "Lenght of file: " + lenghtOfFile);
                // The length may be -1 when the server sends none. A null path marks a storage
                // failure, and the name is appended straight onto the returned path.
                String mediaPath = FileUtils.getAvailableStorageCacheDir(lenghtOfFile);
                if (mediaPath != null) {
                    if (!TextUtils.isEmpty(fileNameFinal)) {
                        fileName = mediaPath + fileNameFinal;
                    } else {
                        String tmpFileName = new URL(aUrl[0]).getFile();
                        // With no extension in the URL path, a random non-negative int plus the
                        // content type is used, e.g. "123456.pdf" for contentType "pdf".
                        if (TextUtils.isEmpty(MimeTypeMap.getFileExtensionFromUrl(tmpFileName))) {
                            Random r = new Random();
                            fileName = mediaPath + r.nextInt(Integer.MAX_VALUE) + "." + contentType;
                        } else {
                            // The last path segment is encoded and the content type appended
                            // unless it already ends the name, e.g. "/docs/a.htm" with "pdf" gives
                            // "a.htm.pdf".
                            fileName = mediaPath
                                    + getEncodedUTF8Filename(tmpFileName.substring(tmpFileName.lastIndexOf('/') + 1, tmpFileName.length()));
                            if (contentType != null && !fileName.endsWith(contentType)) {
                                fileName = fileName + "." + contentType;
                            }
                        }
                    }

                    Log.d(TAG, "FILENAME: " + fileName);

                    in = new BufferedInputStream(oHttpEntity.getContent());

                    output = new FileOutputStream(fileName);

                    byte data[] = new byte[1024];
                    long total = 0;
                    // Used only when the length is unknown: it rises by one per chunk read and
                    // stops at 99.
                    int fakePercentacion = 1;

                    while ((count = in.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                        if (lenghtOfFile > 0) {
                            // The product is computed as a long, e.g. 512 of 2048 bytes gives 25.
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        } else {
                            if (fakePercentacion <= 99) {
                                publishProgress(fakePercentacion + "");
                                fakePercentacion++;
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Not enough space to download the file");
                    noStorageAvailable = true;
                    UnSuccesfulDownload = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception downloading a file", e);
                UnSuccesfulDownload = true;
            } finally {
                // Both streams are closed whether or not the copy failed; close errors are only
                // logged.
                if (output != null)
                    try {
                        output.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "error while closing output stream", ioe);
                    }
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "error while closing input stream", ioe);
                    }
            }

            // True only when no exception occurred and storage was available.
            return (!UnSuccesfulDownload);
        }

        @Override
        protected void onProgressUpdate(String... aProgress) {
            // Runs on the UI thread; the listener receives the bare number without "%".
            Log.d("ANDRO_ASYNC", aProgress[0]);
            lblDownloadPercentage.setText(aProgress[0] + "%");
            mProgressBar.setProgress(Integer.valueOf(aProgress[0]));
            mListener.onProgressChange(aProgress[0]);
        }

        @Override
        protected void onPostExecute(Boolean aDownloadResult) {
            // On success the dialog is closed before the listener is told, and the analytics
            // service starts only when a content type is known.
            if (aDownloadResult) {
                dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
                ArrayList<Uri> contentUris = new ArrayList<Uri>();
                File file = new File(fileName);
                Uri uri = Uri.fromFile(file);
                contentUris.add(uri);

                if (contentType != null) {
                    Intent gaIntent = AnalyticsAPI.getNewAnalyticsTrackPage(
                            AnalyticsAPI.AnalyticsURL.URL_WEB_DOWNLOADING.getValue(), contentType);
                    mActivity.startService(gaIntent);
                }
                mListener.onFinish(uri);

            } else {
                // Lack of storage overrides the generic download error message.
                int cantDownloadFileMessage = R.string.cWeHadProblemDownloading;
                if (noStorageAvailable) {
                    cantDownloadFileMessage = R.string.cNoAvailableSpace;
                }

                dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
                AlertDialog alertDialog = UiUtils.showSimpleErrorDialog(mActivity, cantDownloadFileMessage);
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Performs default dismiss action.
                        dialog.dismiss();

                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mProgressDialog.dismiss();
        }
    }

    public void showMessage() {
        FileUtils.showPreviewSdCardSpaceNotAvailable(mIntent, mActivity);
    }

    /**
     * Returns the shown dialog, or null for an unknown id.
     */
    protected Dialog showDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
                mProgressDialog.show();
                dialog = mProgressDialog;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    protected void dismissDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                mProgressDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Both callbacks run on the UI thread; onFinish is called only after a successful download.
     */
    public interface OnDownloadFinishListener {
        public void onFinish(Uri aContentUri);
        public void onProgressChange(String aProgress);
    }

}
