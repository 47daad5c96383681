/*
 * Static helpers behind BaseHttpConnector. They write request bodies through Okio, copy response
 * streams in 1024-byte chunks, decode text with the charset from Content-Type, and collapse
 * multi-valued headers. readString and readBytes share copyStream, while downloads use
 * copyStreamWithProgress to report percentages. The copy helpers close the input stream they open
 * but leave the destination stream to the caller.
 */
package com.hp.eprint.client;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.hp.android.print.utils.Logger;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.BufferedSink;
import okio.Okio;

final class HttpHelper {

    private static final String TAG = HttpHelper.class.getSimpleName();
    private static final int BUFFER_SIZE = 1024;

    private static final Pattern MIME_TYPE_PATTERN = Pattern.compile("^([^\\s;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET_PATTERN = Pattern.compile("charset\\s*=\\s*([^\\s;]+)", Pattern.CASE_INSENSITIVE);

    /**
     * info is an optional out-parameter: slot 0 receives the mime type, which may be null, and
     * slot 1, if present, the charset actually used for decoding.
     */
    static String readString(@NonNull HttpURLConnection connection, @Nullable String[] info) throws IOException {
        Pair<String, String> ct = parseContentType(connection);
        if (info != null && info.length > 0) {
            info[0] = ct.first; // mime type
            if (info.length > 1) {
                info[1] = ct.second; // charset
            }
        }

        final byte[] response = readBytes(connection);
        return new String(response, ct.second);
    }

    static Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        final Map<String, String> fheaders = new HashMap<>();
        // Only the first value of each header is kept, and headers with null or empty value lists
        // are dropped. HttpURLConnection reports the status line under a null key, which HashMap
        // stores like any other key.
        for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
            final List<String> values = headerEntry.getValue();
            if (values == null || values.isEmpty()) {
                continue;
            }

            final String headerName = headerEntry.getKey();
            fheaders.put(headerName, values.get(0));
        }
        return fheaders;
    }

    static void writeBody(@NonNull RequestBody body, @NonNull OutputStream stream) throws IOException {
        BufferedSink bufferedSink = Okio.buffer(Okio.sink(stream));
        body.writeTo(bufferedSink);
        // The flush pushes Okio's buffered bytes into the stream; the stream itself stays open for
        // the caller to close.
        bufferedSink.flush();
    }

    static void closeQuietly(@Nullable Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            Logger.verbose(TAG, "Error closing stream", e);
        }
    }

    private static void copyStream(@NonNull HttpURLConnection connection, @NonNull OutputStream destination) throws IOException {
        InputStream source = null;
        try {
            source = connection.getInputStream();

            final byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = source.read(buffer)) != -1) {
                destination.write(buffer, 0, read);
            }
        } finally {
            closeQuietly(source);
        }
    }

    static void copyStreamWithProgress(@NonNull HttpURLConnection connection, @NonNull OutputStream
            destination, @Nullable ProgressListener progressListener) throws IOException {
        InputStream source = null;
        try {
            source = connection.getInputStream();
            final int total = connection.getContentLength();
            final byte[] buffer = new byte[BUFFER_SIZE];
            long totalRead = 0;
            int read;
            // Progress is reported before each chunk is written, as bytes read so far times 100
            // divided by Content-Length. With 2048 bytes in total, the first 1024-byte chunk
            // reports 50. totalRead is a long so the multiplication cannot overflow, and an
            // unknown length of -1, or 0, suppresses every callback.
            while ((read = source.read(buffer)) != -1) {
                totalRead += read;
                if (total > 0 && progressListener != null) {
                    progressListener.onProgress((int) ((totalRead * 100) / total));
                }
                destination.write(buffer, 0, read);
            }
        } finally {
            closeQuietly(source);
        }
    }

    static byte[] readBytes(@NonNull final HttpURLConnection connection) throws IOException {
        final int length = connection.getContentLength();
        // The buffer is presized to Content-Length when it is known, otherwise to 128 bytes, and
        // grows as needed.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(length > 0 ? length : 128);
        copyStream(connection, buffer);

        final byte[] response = buffer.toByteArray();
        closeQuietly(buffer);
        return response;
    }

    @NonNull
    private static Pair<String, String> parseContentType(@NonNull final HttpURLConnection connection) {
        String mimeType = null;
        String charset = null;
        String contentType = connection.getContentType();
        if (contentType != null) {
            Matcher mimeTypeMatcher = MIME_TYPE_PATTERN.matcher(contentType);
            if (mimeTypeMatcher.find()) {
                // For application/json; charset=utf-8 this yields mime type application/json and
                // charset utf-8; without a Content-Type header both stay null.
                mimeType = mimeTypeMatcher.group(1).trim();
            }

            Matcher charsetMatcher = CHARSET_PATTERN.matcher(contentType);
            if (charsetMatcher.find()) {
                charset = charsetMatcher.group(1).trim();
            }
        }

        // Missing or unrecognized charset, fall back to UTF-8
        if (charset == null || Charset.availableCharsets().get(charset) == null) {
            charset = "UTF-8";
        }

        return new Pair<>(mimeType, charset);
    }

}
