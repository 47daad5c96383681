/*
 * Streams one print document as an HTTP request body and reports progress to a listener after each
 * chunk it writes. The declared length comes from the document, so a caller can compare the
 * reported totals against it.
 */
package com.hp.eprint.ppl.client.jobrequest;

import com.hp.eprint.ppl.data.job.PrintDocument;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * HTTP RequestBody reporting progress
 */
public class JobFileRequestBody extends RequestBody {

    private static final int BUFFER_SIZE = 2048;

    private PrintDocument file;
    private final MediaType contentType;
    private ProgressListener listener;

    public JobFileRequestBody(MediaType contentType, PrintDocument file, ProgressListener listener) {
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
    }

    @Override public long contentLength() {
        return file.getLength();
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file.openInputStream());
            long total = 0;
            long read;

            // Each read moves at most 2048 bytes straight into the sink's buffer. The flush comes
            // before the listener call, so each reported total counts bytes already pushed on. For
            // example, a 5000-byte file reports 2048, then 4096, then 5000.
            while ((read = source.read(sink.buffer(), BUFFER_SIZE)) != -1) {
                total += read;
                sink.flush();
                this.listener.onProgress(total);
            }
        } finally {
            Util.closeQuietly(source);
        }
    }

    public interface ProgressListener {
        void onProgress(long totalBytesSent);
    }

}
