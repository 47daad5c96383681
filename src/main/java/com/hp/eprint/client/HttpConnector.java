package com.hp.eprint.client;

import java.io.IOException;
import java.util.Map;

/**
 * Runs {@link Request2}s; in ledm mode the request path is the full URL.
 */
public interface HttpConnector {

    ByteResponse executeBytes(Request2 request, Map<String, String> headers) throws IOException;

    ByteResponse executeBytesWithMode(Request2 request, Map<String, String> headers, boolean isLedm) throws IOException;

    FileResponse downloadToFile(Request2 request, Map<String, String> headers, boolean isLedm,
                                String filePath, ProgressListener progressListener) throws IOException;

    <T> Response2<T> executeAs(Request2 request, Map<String, String> headers, Class<T> cls) throws IOException;

    <T> Response2<T> executeAsWithMode(Request2 request, Map<String, String> headers, Class<T> cls, boolean isLedm) throws IOException;

    void setTimeouts(int readTimeout, int connectTimeout);
}
