/*
 * Builds a form-encoded string from a map, URL-encoding every name and value as UTF-8 in the map's
 * iteration order.
 */
package com.hp.eprint.ppl.operation.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form encoding of request parameters.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /** "name=value" pairs joined by "&", names and values URL-encoded as UTF-8. */
    public static String encodeParametersAsString(Map<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // The separator goes before every pair except the first.
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value becomes an empty value: {"q": "a b", "n": null} gives "q=a+b&n=", and
            // an empty map gives "".
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
