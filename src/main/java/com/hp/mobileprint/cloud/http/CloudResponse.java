/*
 * Result of one cloud request: status, message, body stream, and a close that releases it.
 */
package com.hp.mobileprint.cloud.http;

import java.io.IOException;
import java.io.InputStream;

public interface CloudResponse {

    int getStatusCode() throws IOException;

    String getMessage();

    InputStream getStream();

    void close();
}
