package com.hp.eprint.cloud.data.job;

/**
 * A simple enumeration representing the accepted short edge width for the render preview.
 */
public enum PreviewImageShortEdgeWidth {

    SMALL("Small"),
    LARGE("Large");

    private final String mName;

    PreviewImageShortEdgeWidth(String name) {
        mName = name;
    }

    /**
     * Any unrecognized or null name falls back to LARGE.
     */
    public static PreviewImageShortEdgeWidth fromString(String name) {
        for (PreviewImageShortEdgeWidth sPreviewType : values()) {
            if (sPreviewType.mName.equals(name)) {
                return sPreviewType;
            }
        }
        // return default preview type - large
        return LARGE;
    }

    @Override
    public String toString() {
        return mName;
    }
}
