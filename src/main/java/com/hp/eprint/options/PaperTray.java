/*
 * Holds one printer paper source: its category, the paper type and size loaded, and the dimensions
 * and margins reported for it. Trays compare by category, size and type only, and equals and
 * hashCode follow that comparison, so two trays that differ only in dimensions or margins count as
 * the same source. The setMedia* methods are aliases for the matching setters.
 */
package com.hp.eprint.options;

/**
 * One paper source of a printer and what it holds: its category (tray, roll or kind of media),
 * the paper type and size loaded, and the printable area the printer reports for it.
 */
public class PaperTray implements Comparable<PaperTray> {

    private MediaCategory mediaCategory = MediaCategory.GENERIC_MEDIA;
    private PaperType paperType;
    private PaperSize paperSize;
    private int xDimension, yDimension;
    private int marginLeft, marginTop, marginRight, marginBottom;

    public MediaCategory getMediaCategory() {
        return mediaCategory;
    }

    public void setMediaCategory(MediaCategory mediaCategory) {
        this.mediaCategory = mediaCategory;
    }

    public void setMediaSource(MediaCategory mediaSource) {
        setMediaCategory(mediaSource);
    }

    public PaperType getPaperType() {
        return paperType;
    }

    public void setPaperType(PaperType paperType) {
        this.paperType = paperType;
    }

    public void setMediaType(PaperType mediaType) {
        setPaperType(mediaType);
    }

    public PaperSize getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(PaperSize paperSize) {
        this.paperSize = paperSize;
    }

    public void setMediaSize(PaperSize mediaSize) {
        setPaperSize(mediaSize);
    }

    /** A tray counts as loaded once the printer reports the size of the paper in it. */
    public boolean isLoaded() {
        return paperSize != null;
    }

    public void setXDimension(int xDimension) {
        this.xDimension = xDimension;
    }

    public void setYDimension(int yDimension) {
        this.yDimension = yDimension;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    /** Orders by category, then paper size, then paper type; 0 means the same paper source. */
    @Override
    public int compareTo(PaperTray other) {
        // Categories compare by their declaration order in MediaCategory, so MAIN comes before
        // TRAY_1.
        int result = mediaCategory.compareTo(other.mediaCategory);
        if (result == 0) {
            result = compareNullable(paperSize, other.paperSize);
        }
        if (result == 0) {
            // A missing type sorts before a present one, since Boolean.compare(false, true) is -1,
            // and two missing types compare equal.
            result = paperType == null || other.paperType == null
                    ? Boolean.compare(paperType != null, other.paperType != null)
                    : paperType.compareByName(other.paperType);
        }
        return result;
    }

    private static int compareNullable(PaperSize a, PaperSize b) {
        if (a == null || b == null) {
            // Null sizes sort first and two nulls are equal; non-null sizes compare by PaperSize
            // declaration order, so LETTER comes before A4.
            return Boolean.compare(a != null, b != null);
        }
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PaperTray && compareTo((PaperTray) o) == 0;
    }

    @Override
    public int hashCode() {
        // Uses only category and size, a subset of what compareTo checks, so trays that are equal
        // always hash alike.
        return mediaCategory.hashCode() * 31 + (paperSize == null ? 0 : paperSize.hashCode());
    }
}
