/*
 * Holds the supported extensions and checks names against them without regard to case, so callers
 * can filter file lists by extension.
 */
package com.hp.android.print.file;

import java.util.Locale;

/**
 * The document extensions the file browser lists and prints. {@link #toString()} gives the
 * extension as MimeTypeMap takes it, in lower case and without the dot.
 */
public enum FileExtension {
    PDF, DOC, DOCX, PPT, PPTX, XLS, XLSX, TXT;

    /** Whether the extension, in any case and without the dot, is one of these. */
    public static boolean isValid(String extension) {
        if (extension == null) {
            return false;
        }
        for (FileExtension value : values()) {
            if (value.name().equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the item's name ends in one of these extensions. */
    public static boolean isSupportedFile(FileItem item) {
        String name = item.getName();
        // Only the text after the last dot counts: "notes.backup.PDF" gives "PDF", which matches,
        // while a null name, a name with no dot, or a name ending in a dot is rejected.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot >= 0 && isValid(name.substring(dot + 1));
    }

    @Override
    public String toString() {
        // Locale.US keeps the lower-casing the same whatever the device locale is.
        return name().toLowerCase(Locale.US);
    }
}
