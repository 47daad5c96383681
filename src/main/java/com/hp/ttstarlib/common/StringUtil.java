/*
 * Static helpers that forward to ByteUtils for stream reads, joining arrays and number and text
 * conversions. Two conversions are done here instead: ASCII encoding, and turning hex text into
 * bytes. The class holds no state, and its private constructor means it is used only through its
 * static methods.
 */
package com.hp.ttstarlib.common;

import com.hp.handover.util.ByteUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Byte and text helpers of the handover select records: big-endian numbers, strings, hex text and
 * joined byte arrays. They share the handover records' ByteUtils.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static byte[] bytesFromStream(InputStream stream, int count) {
        return ByteUtils.readBytes(stream, count);
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        return ByteUtils.concat(first, second);
    }

    public static int bytesToInt(byte[] bytes) {
        return ByteUtils.bytesToInt(bytes);
    }

    public static long bytesToLong(byte[] bytes) {
        return ByteUtils.bytesToLong(bytes);
    }

    public static short bytesToShort(byte[] bytes) {
        return ByteUtils.bytesToShort(bytes);
    }

    public static byte[] intToBytes(int value) {
        return ByteUtils.intToBytes(value);
    }

    public static byte[] shortToBytes(short value) {
        return ByteUtils.shortToBytes(value);
    }

    public static String bytesToString(byte[] bytes) {
        return ByteUtils.bytesToString(bytes);
    }

    /**
     * Makes the same ByteUtils.bytesToString call as bytesToString, so both give the same text for
     * the same bytes.
     */
    public static String bytesToUTF8String(byte[] bytes) {
        return ByteUtils.bytesToString(bytes);
    }

    public static String bytesToASCIIString(byte[] bytes) {
        return ByteUtils.decodeAsciiString(bytes);
    }

    public static byte[] stringToBytesASCII(String text) {
        // A null text gives null instead of an exception; String.getBytes with US_ASCII turns each
        // character outside ASCII into '?'.
        return text == null ? null : text.getBytes(StandardCharsets.US_ASCII);
    }

    public static String bytesToHexString(byte[] bytes, String delimiter, boolean upperCase) {
        return ByteUtils.bytesToHexString(bytes, delimiter, upperCase);
    }

    public static byte[] stringToByteArray(String text, String delimiter, int radix) {
        return ByteUtils.stringToBytes(text, delimiter, radix);
    }

    /**
     * "0a1B" gives {0x0a, 0x1b}; an odd last digit is dropped.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // The length is halved and rounded down, so "abc" gives one byte parsed from "ab". The
        // pair "ff" parses to 255, and the cast stores it as -1. A null string throws
        // NullPointerException, and a pair that is not hex throws NumberFormatException from
        // Integer.parseInt.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
