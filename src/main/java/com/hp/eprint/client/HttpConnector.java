/*
 * Every connector offers the same request in three forms: raw bytes, a file on disk, or a body
 * typed by a class. Each form has a variant with the ledm flag and one without it.
 */
package com.hp.eprint.client;

import java.io.IOException;
import java.util.Map;

/**
 * Runs {@link Request}s; in ledm mode the request path is the full URL.
 */
public interface HttpConnector {

    ByteResponse executeBytes(Request request, Map<String, String> headers) throws IOException;

    ByteResponse executeBytesWithMode(Request request, Map<String, String> headers, boolean isLedm) throws IOException;

    /**
     * Writes the body to filePath and reports progress to the listener while it downloads.
     */
    FileResponse downloadToFile(Request request, Map<String, String> headers, boolean isLedm,
                                String filePath, ProgressListener progressListener) throws IOException;

    <T> Response2<T> executeAs(Request request, Map<String, String> headers, Class<T> cls) throws IOException;

    <T> Response2<T> executeAsWithMode(Request request, Map<String, String> headers, Class<T> cls, boolean isLedm) throws IOException;

    /**
     * Note the argument order: the read timeout comes first, then the connect timeout.
     */
    void setTimeouts(int readTimeout, int connectTimeout);
}
