/*
 * Walks length-prefixed strings and splits each at its first '=' into a key and raw value bytes,
 * keeping the order of first appearance in a LinkedHashMap.
 */
package com.hp.sdk.core.dns;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits TXT record data into its "key=value" strings (RFC 6763, 6), each led by a length byte.
 * A key without '=' gets an empty value; the first of repeated keys wins.
 */
public final class TxtRecordParser {

    private TxtRecordParser() {
    }

    public static Map<String, byte[]> parse(byte[] data) {
        Map<String, byte[]> result = new LinkedHashMap<>();
        int pos = 0;
        while (data != null && pos < data.length) {
            int length = data[pos++] & 0xFF;
            // A length past the end of the data is clipped, so a truncated last string is still
            // read.
            int end = Math.min(pos + length, data.length);
            int separator = pos;
            while (separator < end && data[separator] != '=') {
                separator++;
            }
            String key = new String(data, pos, separator - pos, StandardCharsets.UTF_8);
            // For example, 4 'r' 'p' '=' 'x' gives key "rp" with value "x", and 2 'r' 'p' gives
            // "rp" with an empty array; a string starting with '=' has an empty key and is
            // dropped.
            byte[] value = new byte[separator < end ? end - separator - 1 : 0];
            if (value.length > 0) {
                System.arraycopy(data, separator + 1, value, 0, value.length);
            }
            if (key.length() > 0 && !result.containsKey(key)) {
                result.put(key, value);
            }
            pos = end;
        }
        return result;
    }
}
