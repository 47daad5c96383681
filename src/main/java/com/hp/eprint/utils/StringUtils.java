package com.hp.eprint.utils;

/**
 * Static helpers only; the private constructor prevents instantiation.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Return true if string is null or its length is 0.
     */
    public static boolean isNullOrEmpty(final String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Return true if string is not null and its length is not 0.
     */
    public static boolean isNotNullOrEmpty(final String string) {
        return !isNullOrEmpty(string);
    }
}
