/*
 * Turns the JSON body of a Gmail attachment response into a stream of only the encoded data
 * characters. The constructor reads keys up to the data key and records a size key if one came
 * first. It leaves the source just after the opening quote of the data string. The read and skip
 * methods then pass bytes through until the closing quote. At that quote they drain the rest of
 * the source and latch reachedEnd, so every later call reports end of stream.
 */
package com.hp.android.print.email.gmail;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.hp.android.print.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

class AttachmentDataStream extends InputStream {
    /**
     * Lower bound on how many bytes a bulk read gathers before returning, capped by the requested
     * length.
     */
    private static final int CHUNK_SIZE = 64;

    private static final String TAG = AttachmentDataStream.class.getSimpleName();

    private final InputStream source;

    /**
     * Declared attachment size, or -1 when the size key is missing, unparsable, comes after the
     * data key, or parsing failed.
     */
    final int size;

    /**
     * Set once the closing quote has been seen and the source drained.
     */
    private boolean reachedEnd;

    /**
     *  The structure is:
     *  "Size" : "attachment size",
     *  "Data" : "attachment data base 64 encoded"
     *  The order of fields is not predetermined
     */

    @VisibleForTesting
    @SneakyThrows
    AttachmentDataStream(InputStream source) {
        this.source = source;

        int size = -1;
        try {
            size = readDeclaredSize();

        } catch (IOException e) {
            // I/O errors reach the caller even without a throws clause, because of SneakyThrows;
            // only other parsing failures are logged and leave size at -1.
            throw e;

        } catch (Exception e) {
            Logger.warning(TAG, "Failed to parse structure", e);
        }

        this.size = size;
    }

    /**
     * Walks key/value pairs, and each readValue consumes through the comma after its value, so the
     * next readKey starts at the next quoted key. Example: {"size": 120, "data": "abc"} yields 120
     * and leaves the source at a. Keys match case-insensitively.
     */
    private int readDeclaredSize() throws IOException {
        int declaredSize = -1;

        int c = readNonWhitespace();
        if (c != -1 && (char) c == '{') {
            while (true) {
                String key = readKey();
                if (!TextUtils.isEmpty(key)) {
                    if (key.equalsIgnoreCase("size")) {
                        String value = readValue();
                        if (value != null) {
                            try {
                                // The raw value text is parsed as is, so only bare digits running
                                // up to the comma give a size; anything else keeps -1.
                                declaredSize = Integer.parseInt(value);
                            } catch (Exception e) {
                                declaredSize = -1;
                            }
                        }
                    } else if (key.equalsIgnoreCase("data")) {
                        break;
                    } else {
                        readValue();
                    }
                } else {
                    // Reached when the next token is not a quoted key, including end of input, so
                    // a missing data key ends parsing with the size found so far.
                    Logger.error(TAG, "Unexpected empty parameter");
                    return declaredSize;
                }
            }

            // Consumes the colon and then the opening quote of the data string.
            if ((char) readNonWhitespace() == ':') {
                readNonWhitespace();
            }

        } else {
            Logger.error(TAG, "Unexpected character in the beginning of content");
        }

        return declaredSize;
    }

    /**
     * Keeps reading until at least min(64, length) bytes are in. It returns -1 only when the first
     * read already hits end; otherwise it returns the count gathered before end. Example: length
     * 10 with reads of 4 and 6 returns 10.
     */
    private int readFully(byte[] buffer, int offset, int length) throws IOException {
        int result = 0;
        int minLen = Math.min(CHUNK_SIZE, length);

        do {
            int r = source.read(buffer, offset, length);

            // This is weird but just in case closed before the end:
            if (r == -1) {
                if (result == 0) {
                    result = -1;
                }
                break;
            }

            result += r;
            offset += r;
            length -= r;

        } while (result < minLen);

        return result;
    }

    private String readKey() {
        String key;
        if ((char) readNonWhitespace() == '"') {
            key = readQuoted();
        } else {
            key = null;
        }

        return key;
    }

    /**
     * Returns the raw text of one value, including its quotes or brackets. For quoted, object or
     * array values, depth starts at 1 and follows nested brackets of the same kind, so inner
     * commas don't end the value. The loop stops at a comma at depth 0, which is consumed but not
     * returned, or at end of input. Example: : [1,[2]], gives [1,[2]].
     */
    @SneakyThrows
    private String readValue() {
        String value;

        int c = readNonWhitespace();
        if (c != -1) {
            if ((char) c == ':') {
                c = readNonWhitespace();
            }

            int depth = 0;
            char pairEnd = 0;
            char pairStart = 0;

            switch ((char) c) {
                case '"':
                    depth = 1;
                    pairEnd = '"';
                    break;

                case '{':
                    depth = 1;
                    pairStart = '{';
                    pairEnd = '}';
                    break;

                case '[':
                    depth = 1;
                    pairStart = '[';
                    pairEnd = ']';
                    break;
            }

            StringBuilder valueBuilder = new StringBuilder();
            while (c != -1 && (depth > 0 || (char) c != ',')) {
                valueBuilder.append((char) c);

                c = source.read();

                if (c != 0) {
                    if ((char) c == pairStart) {
                        ++depth;

                    } else if ((char) c == pairEnd) {
                        --depth;
                    }
                }
            }

            value = valueBuilder.toString();

        } else {
            value = null;
        }

        return value;
    }

    @SneakyThrows
    private int readNonWhitespace() {
        int result;
        do {
            result = source.read();
            if (result == -1) {
                break;
            }
        } while (Character.isWhitespace((char) result));

        return result;
    }

    @SneakyThrows
    private String readQuoted() {
        StringBuilder consumer = new StringBuilder();

        int c;
        while (true) {
            c  = source.read();
            if (c == -1 || (char) c == '"') {
                break;
            }

            consumer.append((char) c);
        }

        return consumer.toString();
    }

    /**
     * Drains the closing brace and anything after it, then latches end of stream.
     */
    private void skipRemainder() throws IOException {
        source.skip(Long.MAX_VALUE);
        reachedEnd = true;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        if (!reachedEnd) {
            result = source.read();
            if ((char) result == '"') {
                skipRemainder();
                result = -1;
            }
        }

        return result;
    }

    @Override
    public int read(@NonNull byte[] buffer)
            throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(@NonNull byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        int result;

        if (!reachedEnd) {
            // If the quote is the first byte read, this call returns 0 and only the next call
            // returns -1.
            result = readFully(buffer, byteOffset, byteCount);

            if (result > 0) {
                // Scans forwards, so the first quote in the chunk is the cut point and bytes after
                // it are dropped.
                for (int i = 0; i < result; ++i) {
                    if (buffer[byteOffset + i] == '"') {
                        skipRemainder();

                        // Just cut the trailing quote if any:
                        result = i;
                        break;
                    }
                }
            }

        } else {
            result = -1;
        }

        return result;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Counts only data bytes; the closing quote is consumed but not counted. Example: skipping
        // 5 over ab" returns 2.
        long i = 0;

        if (!reachedEnd) {
            for (; i < byteCount; ++i) {
                int c = source.read();
                if (c == '"') {
                    skipRemainder();
                    break;
                } else if (c == -1) {
                    break;
                }
            }
        }

        return i;
    }
}
