package com.hp.android.print.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.hp.eprint.utils.UriException;

import java.util.Locale;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * List of supported MIME types.
 */
public enum MimeType {
    /**
     * Arguments are the type, extensions, image flag, remote-render flag, PDF flag and render
     * target. A null target means the type renders to itself.
     */
    OCTET_STREAM("application/octet-stream", null, false, false, false, null),
    ANY ("*/*", null, false, false, false, null),

    PDF("application/pdf", new String[] {"PDF"}, false, false, true, null),
    EPUB("application/epub+zip", new String[] {"EPUB"}, false, false, false, null),

    // Office and text types require render
    DOC("application/msword", new String[] {"DOC"}, false, true, false, null),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", new String[] {"DOCX"}, false, true, false, null),
    TXT("text/plain", new String[] {"TXT"}, false, true, false, null),
    XLS("application/vnd.ms-excel", new String[] {"XLS"}, false, true, false, null),
    /**
     * Remote render of XLSX yields XLS. Likewise PPTX yields PPT, and other rendered types yield
     * themselves.
     */
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", new String[] {"XLSX"}, false, true, false, XLS),

    PPT("application/vnd.ms-powerpoint", new String[] {"PPT"}, false, true, false, null),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", new String[] {"PPTX"}, false, true, false, PPT),

    JPEG("image/jpeg", new String[] {"JPG", "JPEG"}, true, false, false, null),
    PNG("image/png", new String[] {"PNG"}, true, false, false, null),
    /**
     * The wildcard comes after JPEG and PNG, so the extension lookups, which return the first
     * match in declaration order, resolve "JPG" and "PNG" to the specific types.
     */
    ALL_IMAGES("image/*", new String[] {"JPG", "JPEG", "PNG"}, true, false, false, null),

    // Literal type for Web/eprint-web types
    EPRINT_WEB_PORTRAIT("ePrintWebContent/portrait", new String[0], true, false, false, null),
    EPRINT_WEB_LANDSCAPE("ePrintWebContent/landscape", new String[0], true, false, false, null),

    WEBP("image/webp", new String[] {"WEBP"}, true, false, false, null);


    private final String type;
    private final String[] fileExtensions;
    private final boolean isImage;
    private final boolean renderRemotely;
    private final boolean isPdf;
    private final MimeType renderFormat;

    /**
     * Constructor that forces render to an specified format if exist.
     * 
     * @param type MIME type.
     * @param fileExtensions File extensions associated to the MIME type.
     * @param image Determines if this format is a image (no text).
     * @param renderRemotely Indicates if file must be rendered remotely
     * @param isPdf Determines if this format is pdf
     * @param renderFormat MIME type to render to or null if renders to itself
     */
    private MimeType(String type, String[] fileExtensions, boolean image, boolean renderRemotely, boolean isPdf,
            MimeType renderFormat) {
        this.type = type;
        this.fileExtensions = fileExtensions;
        this.isImage = image;
        this.renderRemotely = renderRemotely;
        this.isPdf = isPdf;
        // Self-reference is resolved here, so getRenderFormat never returns null.
        this.renderFormat = renderFormat == null ? this : renderFormat;
    }

    /**
     * Gets the MIME type
     * 
     * @return MIME type
     */
    public String getType() {
        return this.type;
    }

    /**
     * Gets the file extensions for this MIME type
     * 
     * @return File's extensions
     */
    public String[] getFileExtensions() {
        // Returns the internal array itself, so changes by a caller alter the constant for the
        // whole app.
        return this.fileExtensions;
    }

    /**
     * Gets this MIME type's primary extension in lower case
     * 
     * @return String MIME type extension lower-case or null if the MIME type has not extensions
     */
    public String getPrimaryExtension() {
        if (this.fileExtensions == null || this.fileExtensions.length == 0) {
            return null;
        } else {
            // Locale.US is used so that lower-casing does not depend on the device locale.
            return this.fileExtensions[0].toLowerCase(Locale.US);
        }
    }

    /**
     * Checks if the given file extension is contained by this
     * MIME type
     * 
     * @param fileExtension File extension
     */
    public boolean containsExtension(String fileExtension) {
        if (TextUtils.isEmpty(fileExtension) || this.fileExtensions == null) {
            return false;
        }

        for (String mimeExtension : this.fileExtensions) {
            if (mimeExtension.equalsIgnoreCase(fileExtension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the given contentType portion is contained by this
     * MIME type
     * 
     * @param contentType Content type
     */
    public boolean containsContentType(String contentType) {
        if (TextUtils.isEmpty(contentType) || this.type == null) {
            return false;
        }

        return this.type.equalsIgnoreCase(contentType);
    }

    /**
     * Determines if this format is a image (no text).
     */
    public boolean isImage() {
        return this.isImage;
    }

    /**
     * Determines if this format is pdf
     */
    public boolean isPdf() {
        return this.isPdf;
    }

    /**
     * Indicates if file must be rendered remotely
     */
    public boolean requiresRender() {
        return this.renderRemotely;
    }

    /**
     * Gets the unique MIME type resultant from render, or this MIME type if no render is required.
     */
    public MimeType getRenderFormat() {
        return this.renderFormat;
    }

    /**
     * Gets MIME type unique name resultant from render, or this MIME type name if no render is
     * required.
     */
    public String getRenderFormatName() {
        return this.renderFormat.name();
    }

    /**
     * Determines if a MIME type is unknown
     * 
     * @param mimeType The MIME type
     */
    public static boolean isUnknown(MimeType mimeType) {
        return mimeType == null || OCTET_STREAM == mimeType;
    }

    @Override
    public String toString() {
        return this.type;
    }

    /**
     * Gets the MIME type by unique name.
     * 
     * @param name Unique name.
     */
    public static MimeType fromName(String name) {
        // Throws IllegalArgumentException for an unknown name, and NullPointerException for a null
        // one.
        return MimeType.valueOf(MimeType.class, name);
    }

    /**
     * Gets the MIME type by type or extension (case ignored).
     * 
     * @param type MIME type
     */
    public static MimeType fromType(String type) {
        if (!TextUtils.isEmpty(type)) {
            for (MimeType mime : values()) {
                // Accepts either a full type or a bare extension. For example, "jpg" matches JPEG
                // through its extensions.
                if (mime.getType().equalsIgnoreCase(type) || mime.containsExtension(type)) {
                    return mime;
                }
            }
        }
        return null;
    }

    /**
     * Gets the MIME type by file extension (case ignored).
     * 
     * @param fileExtension The file extension
     */
    public static MimeType fromExtension(String fileExtension) {
        if (!TextUtils.isEmpty(fileExtension)) {
            for (MimeType mime : values()) {
                if (mime.containsExtension(fileExtension)) {
                    return mime;
                }
            }
        }
        return null;
    }

    /**
     * Gets the MIME type from Uri file location
     * 
     * @return MIME type
     */
    public static MimeType fromUri(Uri uri) {

        String extension;
        MimeType mimeType = null;

        try {
            extension = UriUtils.extractFileExtension(uri);
            mimeType = MimeType.fromExtension(extension);
        } catch (UriException e) {
            Log.e("Utils", "Uri is not a valid file");
        }

        return mimeType;
    }

    /**
     * Gets the MIME type from a MIME part
     * 
     * @param part the MIME part
     * @return MIME type
     * @throws MessagingException
     */
    public static MimeType fromPart(Part part) throws MessagingException {

        String contentType = part.getContentType();

        MimeType mimeType = null;

        // Any ";" parameters are cut off; a bare type such as "image/png" is looked up as it is.
        int index = contentType.indexOf(";");

        if (index > -1) {
            contentType = contentType.substring(0, index);
        }

        mimeType = MimeType.fromType(contentType);

        return mimeType;
    }
    
    /**
     * Gets the MIME type string from the extension of a file path
     * 
     * @param path the file path
     * @return MIME type or {@code null} if unknown
     */
    public static String fromPath(String path) {
        String type = null;
        String extension = com.hp.mobileprint.common.FileUtils.extractFileExtension(path);
        if (extension != null) {
            // Extension matching ignores case, so upper-casing here does not affect the result.
            MimeType mimeType = MimeType.fromExtension(extension.toUpperCase(Locale.getDefault()));
            if (mimeType != null) {
                type = mimeType.getType();
            }
        }
        return type;
    }

}
