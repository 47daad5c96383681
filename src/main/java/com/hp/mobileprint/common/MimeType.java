/*
 * Enum of the MIME types the app knows. Each constant holds its MIME string, its file extensions,
 * image and document flags, and a base type that groups related variants. Lookups by file name,
 * extension or MIME string scan the constants in declaration order and return the first match, and
 * the static is* checks compare MIME strings.
 */
package com.hp.mobileprint.common;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Order matters because several constants share extensions: fromExtension("rtf") gives RTF rather
 * than X_RTF or RICHTEXT, and "bmp" gives BMP rather than X_MS_BMP.
 */
public enum MimeType {
    OCTET_STREAM("application/octet-stream", null, false, false, null),
    PDF("application/pdf", new String[]{"PDF"}, false, false, null),
    EPUB("application/epub+zip", new String[]{"EPUB"}, false, false, null),
    DOC("application/msword", new String[]{"DOC", "DOT"}, false, true, null),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", new String[]{"DOCX"}, false, true, null),
    /**
     * The last argument is the base type, so DOTX groups under DOCX and DOCM under DOC. A null
     * base type makes the constant its own base.
     */
    DOTX("application/vnd.openxmlformats-officedocument.wordprocessingml.template", new String[]{"DOTX"}, false, true, DOCX),
    DOCM("application/vnd.ms-word.document.macroEnabled.12", new String[]{"DOCM"}, false, true, DOC),
    DOTM("application/vnd.ms-word.template.macroEnabled.12", new String[]{"DOTM"}, false, true, DOC),
    TXT("text/plain", new String[]{"TXT"}, false, true, null),
    RTF("application/rtf", new String[]{"RTF", "RTX"}, false, true, null),
    X_RTF("application/x-rtf", new String[]{"RTF", "RTX"}, false, true, RTF),
    RICHTEXT("text/richtext", new String[]{"RTF", "RTX"}, false, true, RTF),
    XLS("application/vnd.ms-excel", new String[]{"XLS", "XLT", "XLA"}, false, true, null),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", new String[]{"XLSX"}, false, true, XLS),
    XLTX("application/vnd.openxmlformats-officedocument.spreadsheetml.template", new String[]{"XLTX"}, false, true, XLS),
    XLSM("application/vnd.ms-excel.sheet.macroEnabled.12", new String[]{"XLSM"}, false, true, XLS),
    XLTM("application/vnd.ms-excel.template.macroEnabled.12", new String[]{"XLTM"}, false, true, XLS),
    XLAM("application/vnd.ms-excel.addin.macroEnabled.12", new String[]{"XLAM"}, false, true, XLS),
    XLSB("application/vnd.ms-excel.sheet.binary.macroEnabled.12", new String[]{"XLSB"}, false, true, XLS),
    PPT("application/vnd.ms-powerpoint", new String[]{"PPT", "POT", "PPS", "PPA"}, false, true, null),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", new String[]{"PPTX"}, false, true, PPT),
    POTX("application/vnd.openxmlformats-officedocument.presentationml.template", new String[]{"POTX"}, false, true, PPT),
    PPSX("application/vnd.openxmlformats-officedocument.presentationml.slideshow", new String[]{"PPSX"}, false, true, PPT),
    PPAM("application/vnd.ms-powerpoint.addin.macroEnabled.12", new String[]{"PPAM"}, false, true, PPT),
    PPTM("application/vnd.ms-powerpoint.presentation.macroEnabled.12", new String[]{"PPTM"}, false, true, PPT),
    POTM("application/vnd.ms-powerpoint.template.macroEnabled.12", new String[]{"POTM"}, false, true, PPT),
    PPSM("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", new String[]{"PPSM"}, false, true, PPT),
    JPEG("image/jpeg", new String[]{"JPG", "JPEG"}, true, false, null),
    GIF("image/gif", new String[]{"GIF"}, true, false, null),
    PNG("image/png", new String[]{"PNG"}, true, false, null),
    BMP("image/bmp", new String[]{"BMP"}, true, false, null),
    X_MS_BMP("image/x-ms-bmp", new String[]{"BMP"}, true, false, BMP),
    TIF("image/tiff", new String[]{"TIF", "TIFF"}, true, false, null),
    HPIMAGE("image/hpimage", new String[]{"hpimg"}, true, false, null);
    
    private final MimeType baseType;
    private final String[] extensions;
    private final boolean imageFormat;
    private final String mimeType;
    private final boolean documentFormat;

    /**
     * An enum constant cannot name itself in its own arguments, so null stands for "this" and is
     * replaced here. baseType is therefore never null.
     */
    private MimeType(String mimeType, String[] extensions, boolean image, boolean document, MimeType baseType) {
        this.mimeType = mimeType;
        this.extensions = extensions;
        this.imageFormat = image;
        this.documentFormat = document;
        if (baseType == null) {
            baseType = this;
        }
        this.baseType = baseType;
    }

    public static boolean isText(MimeType mimeType) {
        return sameMimeType(mimeType, TXT);
    }

    public static boolean isRtf(MimeType mimeType) {
        return sameMimeType(mimeType, RTF);
    }

    public static boolean isTiff(MimeType mimeType) {
        return sameMimeType(mimeType, TIF);
    }

    public static boolean isBmp(MimeType mimeType) {
        return sameMimeType(mimeType, BMP);
    }

    public static boolean isGif(MimeType mimeType) {
        return sameMimeType(mimeType, GIF);
    }

    public static boolean isPdf(MimeType mimeType) {
        return sameMimeType(mimeType, PDF);
    }

    public static boolean isEpub(MimeType mimeType) {
        return sameMimeType(mimeType, EPUB);
    }

    /**
     * Matches only the exact XLS or XLSX MIME strings, so XLSM or XLTX return false even though
     * their base type is XLS. The same holds for the presentation and word-document checks.
     */
    public static boolean isSpreadsheet(MimeType mimeType) {
        return sameMimeType(mimeType, XLS) || sameMimeType(mimeType, XLSX);
    }

    public static boolean isPresentation(MimeType mimeType) {
        return sameMimeType(mimeType, PPT) || sameMimeType(mimeType, PPTX);
    }

    public static boolean isWordDocument(MimeType mimeType) {
        return sameMimeType(mimeType, DOC) || sameMimeType(mimeType, DOCX);
    }

    /**
     * Unlike the other checks, null counts as a match here.
     */
    public static boolean isOctetStream(MimeType mimeType) {
        return mimeType == null || OCTET_STREAM == mimeType;
    }

    /**
     * Compares MIME strings and returns false if either side is null.
     */
    private static boolean sameMimeType(MimeType a, MimeType b) {
        return (a == null || b == null) ? false : a.getMimeType().equals(b.getMimeType());
    }

    /**
     * Lists the image types one by one; the instance isImage below reads the flag set in each
     * constant.
     */
    public static boolean isImage(MimeType mimeType) {
        return sameMimeType(mimeType, JPEG) || sameMimeType(mimeType, GIF) || sameMimeType(mimeType, PNG) || sameMimeType(mimeType, BMP) || sameMimeType(mimeType, X_MS_BMP) || sameMimeType(mimeType, TIF) || sameMimeType(mimeType, HPIMAGE);
    }

    /**
     * "photo.JPG" gives extension "JPG", which matches JPEG case-insensitively. A name ending in a
     * dot gives an empty extension and so null, and null or empty names return null.
     */
    public static MimeType fromFileName(String fileName) {
        MimeType mt = null;
        if (!TextUtils.isEmpty(fileName)) {
            String extension = null;
            int suffixPosition = fileName.lastIndexOf(".");
            // always true, so a name without a dot is looked up as a whole
            if (suffixPosition + 1 > -1) {
                extension = fileName.substring(suffixPosition + 1);
            }
            mt = fromExtension(extension);
        }
        return mt;
    }

    public static MimeType fromExtension(String extension) {
        MimeType mt = null;
        if (!TextUtils.isEmpty(extension)) {
            for (MimeType i : values()) {
                if (i.hasExtension(extension)) {
                    return i;
                }
            }
        }
        return mt;
    }

    /**
     * Needs an exact, case-sensitive match of the whole string, so a value with parameters such as
     * "text/plain; charset=utf-8" returns null.
     */
    public static MimeType fromMimeType(String mimeType) {
        MimeType mt = null;
        if (!TextUtils.isEmpty(mimeType)) {
            for (MimeType i : values()) {
                if (i.getMimeType().equals(mimeType)) {
                    return i;
                }
            }
        }
        return mt;
    }

    /**
     * Expects the constant name, such as "PDF", not the MIME string. Enum valueOf throws
     * IllegalArgumentException for unknown names.
     */
    public static MimeType fromString(String enumName) {
        return MimeType.valueOf(enumName);
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public boolean hasExtension(String extension) {
        if (!TextUtils.isEmpty(extension) && this.extensions != null) {
            for (String s : this.extensions) {
                if (s.equalsIgnoreCase(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String[] getExtensions() {
        return this.extensions;
    }

    /**
     * The first listed extension in lower case, for example "doc" for DOC. It is null only for
     * OCTET_STREAM, which has no extensions.
     */
    public String getPrimaryExtension() {
        return this.extensions == null ? null : this.extensions[0].toLowerCase(Locale.getDefault());
    }

    public boolean isImage() {
        return this.imageFormat;
    }

    public boolean isDocument() {
        return this.documentFormat;
    }

    public MimeType getBaseType() {
        return this.baseType;
    }

    public String getBaseTypeName() {
        return this.baseType.name();
    }

    /**
     * Returns the MIME string rather than the constant name, so its result cannot be passed to
     * fromString.
     */
    @Override
    public String toString() {
        return this.mimeType;
    }
}
