/*
 * Converts between bytes and the values carried in handover records: unsigned big-endian numbers,
 * UTF-8 and ASCII strings, hex text and joined arrays. The many same-shaped methods are thin
 * aliases that all funnel into a few workers (bytesToLong, intToBytes, bytesToString,
 * bytesToHexString, stringToBytes), so a behaviour change belongs in those workers. Null input
 * generally yields null or zero rather than an exception. The exceptions are parse errors in
 * stringToBytes and a null stream in readBytes.
 */
package com.hp.handover.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte helpers for the handover records: numbers in network (big-endian) order, strings, hex
 * text and joined byte arrays.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    /**
     * The two arrays one after the other; a null array counts as empty.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        // When one side is null or missing, the other array itself is returned, not a copy, so the
        // result may share storage with an argument.
        if (first == null) return second == null ? new byte[0] : second;
        if (second == null) return first;
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /**
     * Up to count bytes from the stream; fewer when it ends first.
     */
    public static byte[] readBytes(InputStream stream, int count) {
        if (count <= 0) return new byte[0];
        byte[] buffer = new byte[count];
        int read = 0;
        try {
            while (read < count) {
                // A single read may return fewer bytes than asked for, so the loop keeps asking
                // for the remainder at the current offset until count is reached or the stream
                // reports its end with a negative value.
                int n = stream.read(buffer, read, count - read);
                if (n < 0) break;
                read += n;
            }
        } catch (IOException e) {
            // the bytes read so far are returned
        }
        // A short read is trimmed: asking for 10 bytes from a stream holding 4 gives a 4-byte
        // array.
        return read == count ? buffer : Arrays.copyOf(buffer, read);
    }

    /**
     * The unsigned big-endian value of up to eight bytes.
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        if (bytes != null) {
            for (byte b : bytes) {
                // Each byte is masked to unsigned and shifted in from the right, so {0x01, 0x02}
                // gives 0x0102 = 258. With more than eight bytes the earlier ones shift out and
                // only the last eight count.
                value = (value << 8) | (b & 0xff);
            }
        }
        return value;
    }

    public static int bytesToInt(byte[] bytes) {
        // Keeps the low 32 bits, so {0xff, 0xff, 0xff, 0xff} gives -1, not 4294967295.
        return (int) bytesToLong(bytes);
    }

    public static short bytesToShort(byte[] bytes) {
        return (short) bytesToLong(bytes);
    }

    public static long toLong(byte[] bytes) {
        return bytesToLong(bytes);
    }

    public static int toInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static short toShort(byte[] bytes) {
        return bytesToShort(bytes);
    }

    public static byte[] shortToBytes(short value) {
        // High byte first: 0x1234 gives {0x12, 0x34}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] toBytes(short value) {
        return shortToBytes(value);
    }

    public static byte[] toBytes(int value) {
        return intToBytes(value);
    }

    public static byte[] toBytes(long value) {
        // High word then low word, eight bytes in all: 1L gives seven zero bytes followed by 0x01.
        return concat(intToBytes((int) (value >> 32)), intToBytes((int) value));
    }

    public static String bytesToString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String decodeString(byte[] bytes) {
        return bytesToString(bytes);
    }

    public static String decodeUtf8(byte[] bytes) {
        return bytesToString(bytes);
    }

    public static String decodeAsciiString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * An NDEF record id as text.
     */
    public static String idToString(byte[] id) {
        return id == null ? null : new String(id, StandardCharsets.UTF_8);
    }

    /**
     * Each byte as two hex digits, joined by the delimiter (none when null).
     */
    public static String bytesToHexString(byte[] bytes, String delimiter, boolean upperCase) {
        if (bytes == null) return null;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The delimiter goes only between bytes, so {0x0a, 0xff} with ":" gives "0a:ff" with
            // no trailing delimiter.
            if (i > 0 && delimiter != null) text.append(delimiter);
            // Masking keeps negative bytes as two digits: (byte) -1 prints as "ff" rather than a
            // sign-extended value.
            text.append(String.format(upperCase ? "%02X" : "%02x", bytes[i] & 0xff));
        }
        return text.toString();
    }

    public static String bytesToDelimitedString(byte[] bytes, String delimiter, boolean upperCase) {
        return bytesToHexString(bytes, delimiter, upperCase);
    }

    public static String toHexString(byte[] bytes, String delimiter, boolean upperCase) {
        return bytesToHexString(bytes, delimiter, upperCase);
    }

    /**
     * With a delimiter, the text is numbers in the given radix split by it ("a0:b1" gives two
     * bytes); without, the text's UTF-8 bytes.
     */
    public static byte[] stringToBytes(String text, String delimiter, int radix) {
        if (text == null) return null;
        if (delimiter == null) return text.getBytes(StandardCharsets.UTF_8);
        // The delimiter is quoted, so "." or "|" split literally instead of acting as regex
        // syntax.
        String[] parts = text.split(java.util.regex.Pattern.quote(delimiter));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String part : parts) {
            // Empty pieces are skipped, so "a0::b1" still gives two bytes. A value above 255 keeps
            // only its low byte, since ByteArrayOutputStream.write(int) writes the low eight bits.
            // Text that is not a number in the radix throws NumberFormatException.
            if (!part.isEmpty()) out.write(Integer.parseInt(part, radix));
        }
        return out.toByteArray();
    }

    public static byte[] stringToBytes(String text) {
        // The radix is ignored here because a null delimiter takes the UTF-8 branch.
        return stringToBytes(text, null, 0);
    }

    public static byte[] encodeString(String text, String delimiter, int radix) {
        return stringToBytes(text, delimiter, radix);
    }
}
