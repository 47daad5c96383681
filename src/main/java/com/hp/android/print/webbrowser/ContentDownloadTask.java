package com.hp.android.print.webbrowser;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.Result;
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

class ContentDownloadTask extends AsyncTask<Void, Integer, Result<Uri>> {
    private static final String TAG = ContentDownloadTask.class.getSimpleName();
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String HTML_CONTENT_TYPE = "text/html; charset=utf-8";

    private static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
    private static final String FILENAME_PREFIX = "filename=\"";
    /**
     * Matches a nonstandard form with an apostrophe and quote after utf8, in addition to the RFC
     * 5987 form below.
     */
    private static final String FILENAME_STAR_PREFIX = "filename*=utf8'\"";
    private static final String FILENAME_STAR_UTF8_PREFIX = "filename*=UTF-8''";
    private static final String COOKIE_HEADER = "Cookie";
    private static final String UTF8_CHARSET = "UTF-8";

    final String url;
    final String cookies;

    /**
     * Constructor for <code>ContentDownloadTask</code> class.
     *
     * @param url The url of the file to be downloaded.
     * @param cookies The cookies of the content to be downloaded.
     */
    ContentDownloadTask(@NonNull String url, @Nullable String cookies) {
        this.url = url;
        this.cookies = cookies;
    }

    /**
     * Retrieve the Mime extension of the content
     *
     * @param response The response of the request
     * @return The Mime extension
     */
    private String getMimeExtension(Response response) {
        FileType fileType = FileType.fromMimeType(response.headers().get(CONTENT_TYPE_HEADER));
        return (fileType != null) ? fileType.getDefaultExtension() : "";
    }

    // Removes the prefix and the ending double quote of a header part.
    // Eg. header:  filename*=utf8'"A long menu_thanksgiving_photo.html"
    //      needs to strip: filename*=utf8'"
    // Result: A long menu_thanksgiving_photo.html
    private String stripPrefix(String str, String prefix) {
        // replace removes every occurrence of the prefix, not just a leading one.
        String name = str.replace(prefix, "").trim();
        if (name.endsWith("\"")) {
            // Remove the ending double quote
            name = name.substring(0, name.length() - 1);
        }

        // Decode percent-encoded characters as UTF-8.
        try {
            name = URLDecoder.decode(name, UTF8_CHARSET);
        } catch (UnsupportedEncodingException e) {
            Logger.warning(TAG, e.getMessage(), e);
        }
        return name;
    }

    // Reads the file name from the Content-Disposition header. Supported formats:
    // filename="..."
    // filename*=utf8'"...
    // filename*=UTF-8''...
    private String parseFilename(Response response) {
        String fileName = "";
        String contentDisposition = response.headers().get(CONTENT_DISPOSITION_HEADER);
        if (contentDisposition != null) {
            // Every part is checked, so when several filename forms appear the last match wins.
            String[] headerParts = contentDisposition.split(";");
            for (String part : headerParts) {
                if (part.contains(FILENAME_PREFIX)) {
                    fileName = stripPrefix(part, FILENAME_PREFIX);
                } else if (part.contains(FILENAME_STAR_PREFIX)) {
                    fileName = stripPrefix(part, FILENAME_STAR_PREFIX);
                } else if (part.contains(FILENAME_STAR_UTF8_PREFIX)) {
                    fileName = stripPrefix(part, FILENAME_STAR_UTF8_PREFIX);
                }
            }
        }
        return fileName;
    }

    /**
     * Executed in a background thread - the file to be downloaded will be saved to external storage
     *
     * @param voids unused
     * @return The URI of the downloaded file, or a {@link DownloadException} if the download failed
     */
    @Override
    protected Result<Uri> doInBackground(Void... voids) {
        OutputStream os = null;
        InputStream is = null;
        try {
            // Build the request
            OkHttpClient client = new OkHttpClient();
            // Enforce HTTP/1.1
            client.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));  // Enforce HTTP/1.1

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.get();
            requestBuilder.addHeader(CONTENT_TYPE_HEADER, HTML_CONTENT_TYPE);
            if (cookies != null && cookies.length() > 0) {
                requestBuilder.addHeader(COOKIE_HEADER, cookies);
            }

            Response response = client.newCall(requestBuilder.build()).execute();
            // An error status fails the download before its body is saved.
            if(!response.isSuccessful()) {
                response.body().close();
                return new Result<>(new DownloadException(DownloadException.ERROR_GENERIC, null));
            }

            // Retrieve the MimeType of the buffer
            String strMimeExtension = getMimeExtension(response);
            // An unknown or missing Content-Type fails the download before any body is read.
            if(strMimeExtension.isEmpty()) {
                return new Result<>(new DownloadException(DownloadException.ERROR_UNKNOWN_TYPE, null));
            } else {
                //We should extract the name of the page from the content-disposition header
                String strFileName = parseFilename(response);

                // contentLength is -1 when the server does not send a length; the progress loop
                // handles that case.
                long totalLength = response.body().contentLength();
                Logger.info(TAG, "Length of file: " + totalLength);

                // Find a storage directory with enough space
                String storageDir = FileUtils.findStorageDir(totalLength);
                if(storageDir == null) {
                    Logger.info(TAG, "Not enough space to download the file");
                    return new Result<>(new DownloadException(DownloadException.ERROR_NO_SPACE, null));
                }

                if(!TextUtils.isEmpty(strFileName)) {
                    // Keep only the last path segment, so the file stays in the storage directory
                    strFileName = storageDir + new File(strFileName).getName();
                } else {
                    URL input = new URL(url);
                    String strFile =  input.getFile();

                    // Check first if the file provided has an extension
                    String fileExt = MimeTypeMap.getFileExtensionFromUrl(strFile);
                    // Without an extension in the URL, use a random name with the MIME extension
                    if(TextUtils.isEmpty(fileExt) && !TextUtils.isEmpty(strMimeExtension)) {
                        // The random int is in [0, Integer.MAX_VALUE), giving for example 12345 +
                        // ".pdf"; collisions overwrite an existing file.
                        strFileName = storageDir + new Random().nextInt(Integer.MAX_VALUE) + "." + strMimeExtension;
                    } else {
                        // Decode the percent-encoded last path segment
                        int idx = strFile.lastIndexOf('/');
                        // lastIndexOf returns -1 when there is no slash, so idx + 1 is 0 and the
                        // whole string is kept.
                        strFile = strFile.substring(idx + 1, strFile.length());
                        strFileName = storageDir + new File(URLDecoder.decode(strFile, "UTF-8")).getName();
                    }
                }

                // Append the Mime extension downloaded in the header
                if(!strFileName.endsWith(strMimeExtension)) {
                    strFileName += "." + strMimeExtension;
                }

                Logger.info(TAG, "FILENAME: " + strFileName);

                is = new BufferedInputStream(response.body().byteStream());
                os = new FileOutputStream(strFileName);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                int fallback = 1;
                while ((count = is.read(data)) != -1) {
                    total += count;

                    os.write(data, 0, count);

                    if(totalLength > 0) {
                        // publishing the progress....
                        publishProgress((int) (total * 100 / totalLength));
                    } else if(fallback <= 99) {
                        // Unknown length: advance the progress by one per chunk
                        publishProgress(fallback++);
                    }
                }

                return new Result<>(Uri.fromFile(new File(strFileName)));
            }

        } catch (Exception e) {
            Logger.warning(TAG, "Exception downloading a file", e);
            return new Result<>(new DownloadException(DownloadException.ERROR_GENERIC, e));
        } finally {
            // Both streams are closed separately, so a failure on one still lets the other close.
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "error while closing output stream", e);
                }
            }

            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.warning(TAG, "error while closing input stream", e);
                }
            }
        }
    }
}
