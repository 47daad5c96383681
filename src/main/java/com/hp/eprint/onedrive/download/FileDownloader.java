/*
 * Streams an HTTP GET into a local file. The status and headers are always collected and returned
 * in a FileResponse, and the connection is disconnected in every case. The body is read only for
 * status 200, copied in 8 KB chunks while progress is reported.
 */
package com.hp.eprint.onedrive.download;

import com.hp.eprint.client.FileResponse;
import com.hp.eprint.client.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads a public URL (a pre-authorized download link) into a file, reporting the percentage
 * of the declared content length received.
 */
public class FileDownloader {

    /**
     * @return the response; its body is the written file when the server answered 200, else null
     */
    public FileResponse download(String url, String filePath, ProgressListener progressListener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            Map<String, String> headers = new HashMap<String, String>();
            // Only each header's first value is kept, and the null key that holds the status line
            // is skipped.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            File file = null;
            if (status == HttpURLConnection.HTTP_OK) {
                file = new File(filePath);
                // -1 when the server declares no length, which turns progress reporting off.
                long length = connection.getContentLength();
                InputStream in = connection.getInputStream();
                // Creates or overwrites the file at filePath.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long received = 0;
                    int read;
                    // An IOException during the copy propagates after both streams are closed, and
                    // the partly written file is left behind.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        received += read;
                        if (progressListener != null && length > 0) {
                            // received*100 is computed as a long so large files don't overflow:
                            // 8192 of 16384 bytes reports 50.
                            progressListener.onProgress((int) (received * 100 / length));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
            return new FileResponse(file, status, headers);
        } finally {
            connection.disconnect();
        }
    }
}
