/*
 * Answers the file browser's file questions, mostly by handing them to FileUtils and FileType.
 */
package com.hp.android.print.utils;

import android.net.Uri;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * File questions of the file browser: a file's type, its date, the files in a folder.
 */
public final class FileHelper
{
    private FileHelper()
    {
    }

    public static String getExtension(String fileName)
    {
        return FileUtils.extractFileExtension(fileName);
    }

    /** The last change of the file the uri names, or null when it does not exist. */
    public static Date getLastModified(Uri fileUri)
    {
        File file = new File(fileUri.getPath());
        // File.lastModified gives milliseconds since the epoch, which Date takes as they are; the
        // existence check gives null for a missing file instead of a date at the epoch.
        return file.exists() ? new Date(file.lastModified()) : null;
    }

    public static int countFiles(File dir, FileFilter fileFilter)
    {
        return FileUtils.countFiles(dir, fileFilter);
    }

    public static boolean matchesAnyType(File file, List<FileType> types)
    {
        FileType fileType = FileType.fromFile(file);
        // A file that FileType cannot place (null) never matches.
        return fileType != null && types.contains(fileType);
    }

    public static boolean matchesAnyType(File file, FileType... types)
    {
        // Arrays.asList wraps the arguments, so passing no types means no match.
        return matchesAnyType(file, Arrays.asList(types));
    }
}
