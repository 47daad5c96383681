/*
 * Extracts file name parts by handing them to FileUtils.extractFileExtension.
 */
package com.hp.android.print.utils;

/**
 * Parts of file names.
 */
public final class FileNameUtils
{
    private FileNameUtils()
    {
    }

    /** The extension after the last dot, without the dot; null when there is none. */
    public static String getExtension(String fileName)
    {
        return FileUtils.extractFileExtension(fileName);
    }
}
