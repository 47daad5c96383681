/*
 * Immutable, serializable description of one email attachment: its file name, its size in bytes,
 * and a display size string worked out once when the object is built.
 */
package com.hp.android.print.email.gmail;

import android.text.format.Formatter;

import com.hp.android.print.EprintApplication;

import java.io.Serializable;

public class AttachmentInfo implements Serializable {
    private static final long serialVersionUID = 1034684286062329301L;
    private final String fileName;
    private final String sizeText;
    private final int sizeBytes;

    public AttachmentInfo(String fileName, int sizeBytes) {
        this.fileName = fileName;
        // Sizes of 0 or below get an empty text, such as the -1 that JavaMail gives when a size is
        // unknown. Positive sizes are formatted through the application context.
        this.sizeText = sizeBytes > 0 ? Formatter.formatFileSize(EprintApplication.getAppContext(), sizeBytes) : "";
        this.sizeBytes = sizeBytes;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSizeText() {
        return sizeText;
    }

    public int getSizeBytes() {
        return sizeBytes;
    }
}
