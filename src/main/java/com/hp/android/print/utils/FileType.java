/*
 * Maps file kinds to their MIME types, file extensions and a flag for whether the document needs
 * conversion, and resolves a kind from a URI, file, file name, extension or MIME string. Lookups
 * scan values() in declaration order and return the first match, so the order of constants decides
 * ties: fromExtension("JPG") reaches JPEG before ALL_IMAGES. Extension matching ignores case. A
 * miss yields null rather than a fallback constant, and isUnknownType treats that null like
 * OCTET_STREAM.
 */
package com.hp.android.print.utils;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.hp.eprint.utils.ImageException;
import com.hp.mobileprint.common.FileNameUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public enum FileType {

    // Catch-all types
    OCTET_STREAM(arr("application/octet-stream"), null, false),
    ANY(arr("*/*"), null, false),

    PDF(arr("application/pdf"), arr("PDF"), false),

    EPUB(arr("application/epub+zip"), arr("EPUB"), false),

    // Convertible documents
    DOC(arr("application/msword", "application/vnd.ms-word", "application/doc"), arr("DOC"), true),
    DOCX(arr("application/vnd.openxmlformats-officedocument.wordprocessingml.document"), arr("DOCX"), true),
    TXT(arr("text/plain"), arr("TXT"), true),

    XLS(arr("application/vnd.ms-excel"), arr("XLS"), true),
    XLSX(arr("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), arr("XLSX"), true),

    PPT(arr("application/vnd.ms-powerpoint", "application/vnd.ms-powerpoint"), arr("PPT"), true),
    PPTX(arr("application/vnd.openxmlformats-officedocument.presentationml.presentation"), arr("PPTX"), true),
    RTF(arr("application/rtf"), arr("RTF"), true),
    X_RTF(arr("application/x-rtf"), null, true),
    RICHTEXT(arr("text/richtext"), null, true),
    DOTX(arr("application/vnd.openxmlformats-officedocument.wordprocessingml.template"), arr("DOTX"), true),
    DOCM(arr("application/vnd.ms-word.document.macroEnabled.12"), arr("DOCM"), true),
    DOTM(arr("application/vnd.ms-word.template.macroEnabled.12"), arr("DOTM"), true),
    XLTX(arr("application/vnd.openxmlformats-officedocument.spreadsheetml.template"), arr("XLTX"), true),
    XLSM(arr("application/vnd.ms-excel.sheet.macroEnabled.12"), arr("XLSM"), true),
    XLTM(arr("application/vnd.ms-excel.template.macroEnabled.12"), arr("XLTM"), true),
    XLAM(arr("application/vnd.ms-excel.addin.macroEnabled.12"), arr("XLAM"), true),
    XLSB(arr("application/vnd.ms-excel.sheet.binary.macroEnabled.12"), arr("XLSB"), true),
    POTX(arr("application/vnd.openxmlformats-officedocument.presentationml.template"), arr("POTX"), true),
    PPSX(arr("application/vnd.openxmlformats-officedocument.presentationml.slideshow"), arr("PPSX"), true),
    PPAM(arr("application/vnd.ms-powerpoint.addin.macroEnabled.12"), arr("PPAM"), true),
    PPTM(arr("application/vnd.ms-powerpoint.presentation.macroEnabled.12"), arr("PPTM"), true),
    POTM(arr("application/vnd.ms-powerpoint.template.macroEnabled.12"), arr("POTM"), true),
    PPSM(arr("application/vnd.ms-powerpoint.slideshow.macroEnabled.12"), arr("PPSM"), true),

    // Images
    JPEG(arr("image/jpeg"), arr("JPG", "JPEG"), false),
    PNG(arr("image/png"), arr("PNG"), false),
    // Any image type
    ALL_IMAGES(arr("image/*"), arr("JPG", "JPEG", "PNG"), false),
    // Special eprint web types
    EPRINT_WEB_PORTRAIT(arr("ePrintWebContent/portrait"), arr(), false),
    EPRINT_WEB_LANDSCAPE(arr("ePrintWebContent/landscape"), arr(), false),
    EMAIL(arr("image/email"), arr("EMAIL"), false),

    // Google Drive folder
    GOOGLEDRIVE_FOLDER(arr("application/vnd.google-apps.folder"), null, false);


    /**
     * The first entry is the primary MIME type returned by getMimeType and toString; later entries
     * are aliases that fromMimeType and hasMimeType also accept.
     */
    private final List<String> mimeTypes;
    /**
     * Null for OCTET_STREAM, ANY, X_RTF, RICHTEXT and GOOGLEDRIVE_FOLDER, and empty for the two
     * ePrint web types; either way hasExtension returns false and getDefaultExtension returns
     * null, so extension lookups never yield these constants.
     */
    private final List<String> extensions;
    /**
     * True for the word-processing, spreadsheet, presentation, text and rich-text types; false for
     * PDF, EPUB, images and the special types.
     */
    private final boolean convertible;

    FileType(String[] mimeTypes, String[] extensions, boolean convertible) {
        // Arrays.asList wraps the varargs array in a fixed-size list, so these lists cannot grow
        // or shrink.
        this.mimeTypes = Arrays.asList(mimeTypes);
        this.extensions = extensions != null ? Arrays.asList(extensions) : null;
        this.convertible = convertible;
    }

    /**
     * Varargs helper that lets each constant list its values inline; arr() with no arguments gives
     * an empty array, not null.
     */
    private static String[] arr(String... values) {
        return values;
    }

    /**
     * Chooses the ePrint web variant from the orientation reported by DialogUtils.isPortrait.
     */
    public static FileType getEprintWebType() {
        return DialogUtils.isPortrait() ? EPRINT_WEB_PORTRAIT : EPRINT_WEB_LANDSCAPE;
    }

    /**
     * Takes the extension reported by PrintUriUtils.getFileType and matches it through
     * fromExtension; an ImageException is logged and yields null, as does an unmatched extension.
     */
    public static FileType fromUri(Uri fileUri) {
        FileType type = null;
        try {
            String fileExtension = PrintUriUtils.getFileType(fileUri);
            type = FileType.fromExtension(fileExtension);
        } catch (ImageException e) {
            Logger.warning("Utils", "Uri is not a valid file");
        }
        return type;
    }

    @Nullable
    public static FileType fromFile(File file) {
        if (file == null) {
            return null;
        }
        // A null file gives null; otherwise the type comes from the file name's extension.
        String fileExtension = FileNameUtils.getExtension(file.getName());
        return fileExtension != null ? fromExtension(fileExtension.toUpperCase(Locale.getDefault())) : null;
    }

    /**
     * Returns the first constant, in declaration order, whose extension list contains the argument
     * ignoring case; empty or null input returns null without scanning.
     */
    public static FileType fromExtension(String extension) {
        if (!TextUtils.isEmpty(extension)) {
            for (FileType type : values()) {
                if (type.hasExtension(extension)) {
                    return type;
                }
            }
        }
        return null;
    }

    public static boolean isUnknownType(FileType type) {
        return type == null || OCTET_STREAM == type;
    }

    public static FileType fromMimeType(String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {
            for (FileType type : values()) {
                for (String anType : type.mimeTypes) {
                    if (anType.equalsIgnoreCase(mimeType) || type.hasExtension(mimeType) || mimeType.contains(anType)) {
                        return type;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the primary MIME type for the extension of a file name, or null when there is no
     * extension or no constant matches.
     */
    public static String mimeTypeOfFile(String file) {
        String fileExtension = FileNameUtils.getExtension(file);
        if (fileExtension != null) {
            FileType type = fromExtension(fileExtension.toUpperCase(Locale.getDefault()));
            if (type != null) {
                return type.getMimeType();
            }
        }
        return null;
    }

    /**
     * Same lookup as fromFile, but starting from a name string instead of a File.
     */
    public static FileType fromFileName(String fileName) {
        String fileExtension = FileNameUtils.getExtension(fileName);
        return fileExtension != null ? fromExtension(fileExtension.toUpperCase(Locale.getDefault())) : null;
    }

    public boolean isEprintWeb() {
        return FileType.EPRINT_WEB_PORTRAIT == this || FileType.EPRINT_WEB_LANDSCAPE == this;
    }

    /**
     * False for empty input and for constants whose extension list is null or empty.
     */
    public boolean hasExtension(String extension) {
        if (!TextUtils.isEmpty(extension) && extensions != null) {
            Iterator<String> iterator = extensions.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().equalsIgnoreCase(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only these three constants count as images; EMAIL is excluded even though its MIME type
     * starts with image/.
     */
    public boolean isImage() {
        return this == JPEG || this == PNG || this == ALL_IMAGES;
    }

    public String getMimeType() {
        return mimeTypes.get(0);
    }

    public List<String> getExtensions() {
        return extensions;
    }

    /**
     * Lower-cases the first extension with Locale.US, so JPEG gives "jpg"; null when the list is
     * null or empty.
     */
    public String getDefaultExtension()
    {
        if (extensions == null || extensions.size() == 0)
            return null;

        return extensions.get(0).toLowerCase(Locale.US);
    }

    /**
     * Lower-cases the argument with the default locale, then requires an exact entry in the MIME
     * list; empty or null input returns false.
     */
    public boolean hasMimeType(String mimeType) {
        return TextUtils.isEmpty(mimeType) ? false : mimeTypes.contains(mimeType.toLowerCase());
    }

    public boolean isPdf() {
        return (this == PDF);
    }

    public boolean isConvertible() {
        return convertible;
    }

    /**
     * Returns the primary MIME type rather than the constant name, so string concatenation and
     * logging show "application/pdf" for PDF.
     */
    @Override
    public String toString() {
        return mimeTypes.get(0);
    }
}
