package com.hp.mobileprint.common;

import android.text.TextUtils;

import java.io.File;

/**
 * Static helpers for splitting, joining and de-duplicating file names; every method treats '.'
 * after the first character as the only extension separator.
 */
public final class FileUtils {

    /**
     * The extension separator character.
     */
    private static final char FILE_EXTENSION_SEPARATOR = '.';


    /**
     * Convenience method for combining the specified {@code fileName} with
     * the also specified {@code fileExtension}.
     * <p>
     * This method is presented as a simple counterpart to the
     * {@link #splitFileName(String)} method.
     *
     * @param fileName the name of the file without extension.
     * @param fileExtension the extension for the file.
     * @return a string containing a file name with its extension or -
     *         in the absence of the extension parameter - the original
     *         file name.
     */
    public static String buildFileName(String fileName, String fileExtension) {
        if (!TextUtils.isEmpty(fileExtension)) {
            fileName += FILE_EXTENSION_SEPARATOR + fileExtension;
        }
        return fileName;
    }

    /**
     * Splits the specified {@code fileName} into the file name without
     * extension and the file extension.
     * <p>
     * For a non-empty {@code fileName} this method returns an array of
     * two elements: the first element contains the file name, and the
     * second the extension. In the absence of a valid extension, the
     * second element of the array will be set to {@code null}.
     *
     * @param fileName the fully qualified file name.
     * @return an array containing the file name without extension
     *         and the file extension or, if {@code fileName} is
     *         {@code null} or empty, {@code null}.
     */
    public static String[] splitFileName(String fileName) {
        String[] fileNameDetails;
        if (TextUtils.isEmpty(fileName)) {
            fileNameDetails = null;
        }
        else {
            String name = fileName;
            String extension = null;
            int posExtSep = fileName.lastIndexOf(FILE_EXTENSION_SEPARATOR);
            // A dot at index 0 (e.g. ".profile") or at the very end (e.g. "report.") is not an
            // extension separator, so the whole name is kept and the extension is null.
            if (posExtSep > 0 && posExtSep != fileName.length() - 1) {
                name = fileName.substring(0, posExtSep);
                extension = fileName.substring(posExtSep + 1);
            }
            fileNameDetails = new String[] { name, extension };
        }
        return fileNameDetails;
    }

    /**
     * Extracts the file extension from a file name.
     *
     * @param fileName the fully qualified file name.
     * @return the extension or {@code null} if no extension was found.
     */
    public static String extractFileExtension(String fileName) {
        String fileExtension = null;
        if (!TextUtils.isEmpty(fileName)) {
            String[] fileNameDetails = splitFileName(fileName);
            if (fileNameDetails != null && fileNameDetails[1] != null) {
                fileExtension = fileNameDetails[1];
            }
        }
        return fileExtension;
    }

    /**
     * Retrieves an alternative for the specified {@code fileName}
     * in the specified {@code targetDir} that is guaranteed to
     * be unique.
     * <p>
     * If the specified {@code fileName} is already unique, this
     * method will return it, unaltered, in the form of a new
     * {@link File} object. However, if a file with such a name
     * already exists, the method will create a new file name by
     * appending an incrementing suffix between the file name
     * and the filename extension until this new name is unique.
     *
     * @param targetDir the directory to operate in.
     * @param fileName the desired file name.
     * @return a {@link File} object that is guaranteed to be unique.
     */
    public static File getUnambiguousFile(File targetDir, String fileName) {
        // When the name is free, or when splitFileName yields null for an empty name, the plain
        // File is returned without any counter.
        File file = new File(targetDir, fileName);
        if (file.exists()) {
            String[] fileNameDetails = splitFileName(fileName);
            if (fileNameDetails != null) {
                // Numbering starts at 2 because the existing file counts as the first, so
                // "scan.pdf" becomes "scan-2.pdf", then "scan-3.pdf".
                file = getNextUnambiguousFileName(targetDir, fileNameDetails[0],
                        fileNameDetails[1], 1);
            }
        }
        return file;
    }

    /**
     * Recurses once per existing candidate, so a directory holding thousands of numbered copies
     * grows the stack by that many frames. The exists() check and a later file creation are
     * separate steps, so the name can be taken in between.
     */
    private static File getNextUnambiguousFileName(File parentDir,
            String fileName, String fileExtension, int presetCounter) {
        int counter = presetCounter + 1;
        // The suffix is added to the base name without its extension; the extension is joined back
        // afterwards, so the counter comes before the dot.
        String newFileName = fileName + "-" + counter;
        String nextFileName = buildFileName(newFileName, fileExtension);
        File file = new File(parentDir, nextFileName);
        if (file.exists()) {
            file = getNextUnambiguousFileName(parentDir, fileName,
                    fileExtension, counter);
        }
        return file;
    }
}
