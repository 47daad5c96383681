/*
 * Turns a map of parameters into a form-encoded string by handing it to HttpUtils, so both callers
 * produce identical output.
 */
package com.hp.eprint.ppl.client.util;

import com.hp.eprint.ppl.operation.utils.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Form encoding for the print location requests; the same encoding as {@link HttpUtils}.
 */
public final class FormEncoder {

    private FormEncoder() {
    }

    /**
     * Pair order follows the map's iteration order; empty maps and null values behave as HttpUtils
     * describes.
     */
    public static String encode(Map<String, String> parameters) throws UnsupportedEncodingException {
        return HttpUtils.encodeParametersAsString(parameters);
    }
}
