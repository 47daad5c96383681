package com.hp.eprint.cloud.data.job;

/**
 * A simple enum representing job preview type, PNG or PDF.
 */
public enum PreviewType {
    PNG("PNG"),
    PDF("PDF");

    private final String mName;

    PreviewType(String name) {
        mName = name;
    }

    /**
     * Any unrecognized or null name falls back to PDF.
     */
    public static PreviewType fromString(String name) {
        for (PreviewType sPreviewType : values()) {
            if (sPreviewType.mName.equals(name)) {
                return sPreviewType;
            }
        }
        // return default preview type - PDF
        return PDF;
    }

    @Override
    public String toString() {
        return mName;
    }
}
