/*
 * Keeps the response bytes exactly as read and decodes them only when asked, so binary bodies stay
 * intact.
 */
package com.hp.eprint.client;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * A response whose body is the raw bytes read from the connection; toString gives them as UTF-8
 * text, or null when there is no body.
 */
public class ByteResponse extends Response2<byte[]> {

    public ByteResponse(final byte[] body, final int statusCode, final Map<String, String> headers) {
        super(body, statusCode, headers);
    }

    @Override
    public String toString() {
        // Decodes a new String each call, and invalid UTF-8 sequences become replacement
        // characters rather than failing.
        return body == null ? null : new String(body, Charset.forName("UTF-8"));
    }
}
