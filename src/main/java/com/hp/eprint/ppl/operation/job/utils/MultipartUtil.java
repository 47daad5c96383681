/*
 * Supplies the multipart writers in this package with fixed US-ASCII framing bytes, a
 * text-to-buffer encoder and a random boundary. The constants are built once when the class loads,
 * by calling encode(). DEFAULT_CHARSET must therefore be declared before them, or it would still
 * be null when they are built.
 */
package com.hp.eprint.ppl.operation.job.utils;

import org.apache.http.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Random;

/**
 * Bytes and helpers shared by the multipart writers: the framing sequences, text encoding into a
 * buffer and boundary generation.
 */
final class MultipartUtil {

    static final Charset DEFAULT_CHARSET = Charset.forName("US-ASCII");
    /**
     * These buffers are shared by every caller, so callers should only read them; appending would
     * alter every later use.
     */
    static final ByteArrayBuffer CR_LF = encode(DEFAULT_CHARSET, "\r\n");
    static final ByteArrayBuffer TWO_DASHES = encode(DEFAULT_CHARSET, "--");

    /**
     * 64 characters in all: dash, underscore, digits and both letter cases, all of them allowed in
     * a multipart boundary.
     */
    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private MultipartUtil() {
    }

    static ByteArrayBuffer encode(Charset charset, String string) {
        // Characters the charset cannot map are replaced, not rejected; only the bytes between
        // position and limit are copied.
        ByteBuffer encoded = charset.encode(string);
        ByteArrayBuffer bab = new ByteArrayBuffer(encoded.remaining());
        bab.append(encoded.array(), encoded.position(), encoded.remaining());
        return bab;
    }

    /** A random boundary of 30 to 40 characters. */
    static String generateBoundary() {
        Random rand = new Random();
        // nextInt(11) gives 0 to 10, so the boundary is 30 to 40 characters long inclusive.
        int count = rand.nextInt(11) + 30;
        StringBuilder buffer = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            buffer.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        return buffer.toString();
    }
}
