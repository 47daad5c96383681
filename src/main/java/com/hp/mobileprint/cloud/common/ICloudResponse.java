/*
 * Status, reason and body of one cloud reply; close releases it once the body has been read.
 */
package com.hp.mobileprint.cloud.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reply of a cloud request; the caller closes it when done.
 */
public interface ICloudResponse {

    int getStatusCode() throws IOException;

    String getReasonPhrase() throws IOException;

    /** The reply body; for an error status, the error body. */
    InputStream getContentAsStream() throws IOException;

    void close();
}
