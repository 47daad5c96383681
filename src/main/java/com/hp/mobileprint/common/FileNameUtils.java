/*
 * Helpers for file names: splitting a name at its last dot, joining a prefix and an extension, and
 * picking a file in a directory that does not exist yet by adding a number to the base name.
 */
package com.hp.mobileprint.common;

import android.text.TextUtils;

import java.io.File;

public final class FileNameUtils {
    private static final char EXTENSION_SEPARATOR = '.';

    /**
     * Returns null for null or empty input. A dot at index 0 or at the end gives no extension, so
     * ".cache" gives {".cache", null}, and "a.tar.gz" gives {"a.tar", "gz"}.
     */
    public static String[] splitNameAndExtension(String filename) {
        String[] result = null;
        if (!TextUtils.isEmpty(filename)) {
            String name = filename;
            String ext = null;
            int pos = name.lastIndexOf(EXTENSION_SEPARATOR);
            if (pos > 0 && pos != name.length() - 1) {
                name = filename.substring(0, pos);
                ext = filename.substring(pos + 1);
            }
            result = new String[]{name, ext};
        }
        return result;
    }

    public static String getExtension(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            String[] parts = splitNameAndExtension(filename);
            if (parts != null && parts[1] != null) {
                return parts[1];
            }
        }
        return null;
    }

    /**
     * Returns the plain name if it is free. Otherwise it tries numbered names, so with report.pdf
     * taken the result is report-2.pdf, or report-3.pdf if that is taken too. Files are only
     * checked, never created.
     */
    public static File resolveFile(File directory, String targetName) {
        File target = new File(directory, targetName);
        if (target.exists()) {
            String[] parts = splitNameAndExtension(targetName);
            if (parts != null) {
                target = resolveNumberedFile(directory, parts[0], parts[1], 1);
            }
        }
        return target;
    }

    /**
     * The number is incremented before use, so the first call with 1 tries -2. Each taken name
     * adds one recursion level.
     */
    private static File resolveNumberedFile(File directory, String prefix, String extension, int nextNumber) {
        nextNumber++;
        File target = new File(directory, buildFileName(prefix + '-' + nextNumber, extension));
        return !target.exists() ? target : resolveNumberedFile(directory, prefix, extension, nextNumber);
    }

    /**
     * A null or empty extension gives the prefix with no dot.
     */
    public static String buildFileName(String prefix, String extension) {
        return !TextUtils.isEmpty(extension) ? prefix + '.' + extension : prefix;
    }
}
