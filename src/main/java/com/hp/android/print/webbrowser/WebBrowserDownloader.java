/*
 * Downloads the URL given in the starting intent into a cache directory while showing a cancelable
 * progress dialog, then relaunches that intent as a print request for the saved file. onCreate
 * builds the dialog, reads the URL, content type and cookies, and starts DownloadFileAsync. Its
 * doInBackground chooses a file name from Content-Disposition or the URL, streams the body to disk
 * publishing percentages, and leaves the path in the fileName field. onPostExecute then reads
 * fileName on the UI thread. On failure an error dialog is shown, and cancelling it finishes the
 * activity.
 */
package com.hp.android.print.webbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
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

/**
 * Activity that downloads a file from the web while showing a progress dialog, then hands the
 * downloaded file over for printing.
 */
public class WebBrowserDownloader extends Activity {

    private static final String TAG = WebBrowserDownloader.class.getName();

    private static final String HEADER_COOKIE = "Cookie";
    /**
     * These markers are searched for inside Content-Disposition slices, and extractFileName strips
     * them to leave the bare name.
     */
    private static final String FILE_NAME_IDENTIFIER = "filename=\"";
    private static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    private static final String ATTACHMENT = "attachment";
    private static final String FILE_NAME_IDENTIFIER_UTF_8 = "filename*=utf8'\"";
    /**
     * The same id is passed to showDialog and dismissDialog; onCreateDialog maps it to
     * mProgressDialog.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0; //progress dialog to download file
    private Dialog mProgressDialog;
    private ProgressBar mProgressBar; // progress bar to download file
    private TextView lblDownloadPercentage; // text view with the progress bar to show the percentage
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private String fileName; // final file name to download file
    private String url; // url of the file into the internet
    private String contentType; // content type to be downloaded
    private String cookies; // cookies for this page

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_downloader);
        // The dialog has to exist before the task starts, because onPreExecute configures and
        // shows it.
        initializeProgressDialog();
        url = getIntent().getStringExtra("com.hpeprint.intent.extra.DOWNLOAD_URL");
        contentType = getIntent().getStringExtra("com.hpeprint.intent.extra.DOWNLOAD_CONTENT_TYPE");
        cookies = getIntent().getStringExtra("com.hpeprint.intent.extra.DOWNLOAD_COOKIES");

        new DownloadFileAsync().execute(url);
    }

    private void initializeProgressDialog(){
        mProgressDialog = new Dialog(this);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setContentView(R.layout.web_downloader_progress_bar);
        mProgressBar = (ProgressBar) mProgressDialog.findViewById(R.id.web_downloader_pgr_bar);
        mProgressBar.setProgress(1);
        mProgressBar.setMax(100);
        lblDownloadPercentage = (TextView) mProgressDialog.findViewById(R.id.web_downloader_lbl_percentage);
    }

    private String getEncodedUTF8Filename(String fileName){
        String encodedString = "";
        // Form URL encoding turns "My Report.pdf" into "My+Report.pdf" and "/" into "%2F", so the
        // result is one path segment. UTF-8 is a standard charset; if the catch ever ran, an empty
        // string would be returned.
        try {
          encodedString =  URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encodedString;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The prebuilt dialog is shown and returned for this id, while any other id gets null.
        case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
            mProgressDialog.show();
            return mProgressDialog;
        default:
            return null;
        }
    }

    class DownloadFileAsync extends AsyncTask<String, String, Boolean> {
        private boolean noStorageAvailable = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.setCancelable(true);
            // Cancelling the dialog cancels the task with interruption. AsyncTask then calls
            // onCancelled instead of onPostExecute, so the activity finishes without an error
            // dialog.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    DownloadFileAsync.this.cancel(true);
                }
            });
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Boolean doInBackground(String... Url) {
            int count;
            final byte[] buff = new byte[1024];

            //The downloaded file
            OutputStream output = null;
            //The data getting from the page
            InputStream input = null;

            Header[] headers;

            try {

                HttpGet request = new HttpGet(Url[0]);

                // The Cookie header is added only when the intent supplied a non-empty cookie
                // string.
                if (cookies != null && cookies.length() > 0) {
                    request.addHeader(HEADER_COOKIE, cookies);
                }

                final HttpClient httpclient = new DefaultHttpClient();
                final HttpResponse response = httpclient.execute(request);
                // An error status fails the download before its body is saved.
                final int statusCode = response.getStatusLine().getStatusCode();
                // A 404 returns false with noStorageAvailable still false, so the user sees the
                // generic download problem message.
                if (statusCode < 200 || statusCode >= 300) {
                    return false;
                }

                String fileNameFinal = "";
                headers = response.getAllHeaders();
                // Only Content-Disposition values containing "attachment" are examined. Each is
                // split on ';', and a later matching slice or header overwrites an earlier name.
                for (final Header header : headers) {
                    Log.d(TAG, "Headers: " + header.toString());
                    if (header.getName().equalsIgnoreCase(HEADER_CONTENT_DISPOSITION)) {
                        final String attFileName = header.getValue();
                        // Check if the content disposition has an attachment
                        // file name inline
                        if (attFileName.contains(ATTACHMENT)) {
                            final String[] att = attFileName.split(";");
                            for (final String currentSlice : att) {
                                // filename="UTF-8''Datasheet.pdf"
                                if (currentSlice.contains(FILE_NAME_IDENTIFIER)) {
                                    fileNameFinal = extractFileName(currentSlice, FILE_NAME_IDENTIFIER);
                                } else if(currentSlice.contains(FILE_NAME_IDENTIFIER_UTF_8)){
                                    //Usually if the file has an encode file name including a UTF8 encoding
                                    fileNameFinal = extractFileName(currentSlice, FILE_NAME_IDENTIFIER_UTF_8);
                                }
                            }
                        }
                    }
                }
                final HttpEntity responseEntity = response.getEntity();
                // HttpEntity reports a negative length when the size is unknown. This value drives
                // both the space check and the choice between real and stepped progress below.
                final long lenghtOfFile = responseEntity.getContentLength();

                Log.d(TAG, "Lenght of file: " + lenghtOfFile);
                // A null directory means no cache location could take the file; the flag makes
                // onPostExecute show the no-space message.
                String fileDirectory = FileUtils.getAvailableStorageCacheDir(lenghtOfFile);
                if(fileDirectory == null){
                    Log.d(TAG, "Not enough space to download the file");
                    noStorageAvailable = true;
                    return false;
                }

                if (!TextUtils.isEmpty(fileNameFinal)) {
                    // The directory string and the name are joined with no separator added here.
                    fileName = fileDirectory + fileNameFinal;
                } else {
                    URL cleanUrl = new URL(Url[0]);
                    //Need to do this in case the url has extension
                    String filePath = cleanUrl.getFile();

                    String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                    /*
                     * If the file has not extension, we will generate a
                     * random name for it and add the extension taking into
                     * account the content type returned in the header of
                     * the request
                     */
                    if (TextUtils.isEmpty(extension)) {
                        // The name becomes a random non-negative int, and contentType is used as
                        // the extension text as it stands; for example "pdf" gives a name like
                        // "123456.pdf".
                        fileName = fileDirectory + new Random().nextInt(Integer.MAX_VALUE) + "."
                                + (contentType);
                    } else {
                        // The slice starts after the last '/', so the name is the URL's last segment.
                        filePath = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
                        // "/docs/My Report.pdf" becomes directory + "My+Report.pdf", which already
                        // ends with a contentType of "pdf", so no second extension is added.
                        fileName = fileDirectory + getEncodedUTF8Filename(filePath);  
                        
                        // The content type is added as an extension when the name does not already
                        // end with it; a null contentType adds nothing.
                        if(contentType != null && !fileName.endsWith(contentType)){
                            fileName += ("." + contentType);
                        }
                    }
                }

                Log.d(TAG, "FILENAME: " + fileName);
                // download the file
                input = new BufferedInputStream(responseEntity.getContent());
                output = new FileOutputStream(fileName);

                long total = 0;
                // This counter is used only when the length is unknown: it rises by one per read
                // and stops at 99, so the bar never shows 100% before the copy ends.
                int tempLenghtOfFile = 1;
                while ((count = input.read(buff)) != -1) {
                    total += count;

                    output.write(buff, 0, count);
                    // publishing the progress....
                    if (lenghtOfFile > 0) {
                        // total is a long, so total * 100 does not overflow an int; for example,
                        // 512 of 2048 bytes publishes "25".
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    } else {
                        if (tempLenghtOfFile <= 99) {
                            publishProgress("" + tempLenghtOfFile);
                            ++tempLenghtOfFile;
                        }
                    }
                }

                // The finally block still closes both streams before this true is returned.
                return true;
            } catch (Exception e) {
                // Any exception, including I/O errors and interrupts from cancellation, is logged
                // and leads to the false below.
                Log.e(TAG, "Exception downloading a file", e);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e(TAG, "error while closing output stream", e);
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e(TAG, "error while closing input stream", e);
                    }
                }
            }

            return false;
        }

        private String extractFileName(String encodedFileName, String attribute) {
            // For example, " filename=\"report.pdf\"" is trimmed, the marker is removed to give
            // report.pdf followed by the closing quote, and the last character is dropped to give
            // "report.pdf" before encoding. replace removes every occurrence of the marker.
            String fileNameFinal = encodedFileName.trim().replace(attribute, "");
            //Remove the last character
            fileNameFinal = fileNameFinal.substring(0, fileNameFinal.length()-1);
            fileNameFinal = getEncodedUTF8Filename(fileNameFinal);
            return fileNameFinal;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            lblDownloadPercentage.setText(progress[0] + "%");
            // The published percentage string is parsed back into an int to set the bar, and shown
            // as-is with "%" in the label.
            mProgressBar.setProgress(Integer.valueOf(progress[0]).intValue());
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                dismissDialog(DIALOG_DOWNLOAD_PROGRESS);

                final ArrayList<Uri> uris = new ArrayList<Uri>();
                // The print request carries a one-element Uri list for the saved file, and its
                // MIME type is derived from that Uri.
                final File fileDownloaded = new File(fileName);
                final Uri uriDownloaded = Uri.fromFile(fileDownloaded);
                uris.add(uriDownloaded);
                final MimeType mimeType = MimeType.fromUri(uriDownloaded);
                
                // An analytics page event is sent only when a content type was supplied.
                if(contentType != null){
                    
                
                    //The contentType into the request is the same for the extension into the name of the file
                    Intent downloadingFileAnalytics = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_WEB_DOWNLOADING.getValue(), contentType);
                    startService(downloadingFileAnalytics);
                }
                
                // The launching intent is reused so its other extras carry over. Clearing the
                // component stops it from targeting this activity, and the download URL and
                // content type extras are removed before it starts as a print request.
                final Intent downloadedIntent = getIntent();
                downloadedIntent.setComponent(null);
                downloadedIntent.setAction("org.ralvino.intent.action.PRINT");
                downloadedIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uris);
                downloadedIntent.setType(mimeType.getType());
                downloadedIntent.removeExtra("com.hpeprint.intent.extra.DOWNLOAD_URL");
                downloadedIntent.removeExtra("com.hpeprint.intent.extra.DOWNLOAD_CONTENT_TYPE");
                
                ActivityUtils.startInternalActivity(WebBrowserDownloader.this, downloadedIntent);
                // The downloader finishes once the print activity has been started.
                finish();
                
            } else {
                final int messageId;
                // Only a missing cache directory sets this flag; every other failure gets the
                // generic message.
                if(noStorageAvailable){
                    messageId = R.string.cNoAvailableSpace;
                }else{
                    messageId = R.string.cWeHadProblemDownloading;
                }
                dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
                final AlertDialog errorMessageDialog = UiUtils.showSimpleErrorDialog(WebBrowserDownloader.this, messageId);
                // Cancelling the error dialog also finishes the activity.
                errorMessageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel(true) this runs instead of onPostExecute, so the activity closes
            // without any error message.
            super.onCancelled();
            finish();
        }
    }

    public void showMessage(){
        // The launching intent and this activity are passed to FileUtils to show the storage-space
        // preview message.
        FileUtils.showPreviewSdCardSpaceNotAvailable(getIntent(), this);
    }
}
