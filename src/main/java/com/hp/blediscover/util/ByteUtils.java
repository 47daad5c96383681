/*
 * Turns byte arrays into lowercase hex text and reads them as UUIDs; every toHex overload funnels
 * into the four-argument form, and the null-accepting ones return "null" instead of reading the
 * array.
 */
package com.hp.blediscover.util;

import java.nio.ByteBuffer;
import java.util.UUID;

public class ByteUtils {
    protected static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String formatByte(int b) {
        return String.format("%02x", b);
    }

    public static String toHex(byte[] bytes, int offset, int length) {
        return toHex(bytes, offset, length, "");
    }

    public static String toHex(byte[] bytes, int offset, int length, String delim) {
        StringBuilder r = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            // Masking with 0xff makes negative bytes 0..255 so the nibbles index HEX_DIGITS
            // correctly; for example {0x0a, (byte) 0xff} with ":" gives "0a:ff", with the
            // delimiter only between bytes.
            int b = bytes[i] & 0xff;
            r.append(HEX_DIGITS[b >>> 4]);
            r.append(HEX_DIGITS[b & 15]);
            if (i < offset + length - 1) {
                r.append(delim);
            }
        }
        return r.toString();
    }

    public static String toHex(byte[] bytes, String delim) {
        return bytes == null ? "null" : toHex(bytes, 0, bytes.length, delim);
    }

    public static boolean isZero(byte[] bytes) {
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the first sixteen bytes big-endian, the first eight as the most significant half; a
     * shorter array makes getLong throw BufferUnderflowException.
     */
    public static UUID toUuid(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        return new UUID(bb.getLong(), bb.getLong());
    }

    public static String toHex(byte[] bytes) {
        return bytes == null ? "null" : toHex(bytes, 0, bytes.length);
    }
}
