/*
 * Stream helpers for reading all text, copying, writing bytes and draining. Every method closes
 * the streams it is given once it finishes or when it has nothing to do. Callers must not use a
 * stream after passing it in.
 */
package com.hp.mobileprint.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtils {
    /**
     * Chunk size in bytes used for copying and draining.
     */
    static final int BUFFER_SIZE = 4096;

    /**
     * Returns null for a null stream. Decodes as UTF-8 and drops line breaks, so "a\nb" becomes
     * "ab". The input is closed through the reader on success.
     */
    public static String readAllText(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charset.forName("UTF-8")));
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            text.append(line);
        }
        reader.close();
        return text.toString();
    }

    /**
     * Copies everything from input to output and then closes both. If one stream is null, the
     * other is closed and nothing is copied.
     */
    public static void copyStream(OutputStream output, InputStream input) throws IOException {
        if (output == null) {
            if (input != null) {
                input.close();
            }
        } else if (input != null) {
            BufferedInputStream bufferedInput = new BufferedInputStream(input);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(output);
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                int len = bufferedInput.read(buffer);
                if (len < 0) {
                    break;
                }
                bufferedOutput.write(buffer, 0, len);
            }
            bufferedInput.close();
            bufferedOutput.flush();
            bufferedOutput.close();
        } else {
            output.close();
        }
    }

    /**
     * A null output does nothing. A null input closes the output without writing, and otherwise
     * the bytes are written, flushed and the output closed.
     */
    public static void writeBytes(OutputStream output, byte[] input) throws IOException {
        if (output != null) {
            if (input == null) {
                output.close();
                return;
            }
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(output);
            bufferedOutput.write(input);
            bufferedOutput.flush();
            bufferedOutput.close();
        }
    }

    /**
     * Reads a stream to its end, throwing the data away, and then closes it. IOExceptions from
     * reading or closing are ignored.
     */
    public static void drainStream(InputStream inStream) {
        if (inStream != null) {
            BufferedInputStream bufferedInput = null;
            try {
                bufferedInput = new BufferedInputStream(inStream);
                byte[] buffer = new byte[BUFFER_SIZE];
                // discard everything up to the end of the stream
                while (bufferedInput.read(buffer) >= 0) {
                }
            } catch (IOException e) {
            } finally {
                if (bufferedInput != null) {
                    try {
                        bufferedInput.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }
    }
}
