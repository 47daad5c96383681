/*
 * Has the same shape as ByteResponse, but the body is a File on disk rather than bytes in memory,
 * and reading its content is left to the caller.
 */
package com.hp.eprint.client;

import java.io.File;
import java.util.Map;

/**
 * A response whose body was written to a file; the file is null when the request did not succeed.
 */
public class FileResponse extends Response2<File> {

    public FileResponse(final File body, final int statusCode, final Map<String, String> headers) {
        super(body, statusCode, headers);
    }
}
