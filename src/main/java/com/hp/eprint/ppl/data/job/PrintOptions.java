/*
 * Carries the print settings of a job as one fixed value: all six fields are set together by the
 * only constructor and read through getters, with no setters. It implements Serializable, so every
 * field's type must be serializable too for that to work.
 */
package com.hp.eprint.ppl.data.job;

import java.io.Serializable;

/**
 * The print settings a job is sent with to a print location.
 */
public class PrintOptions implements Serializable {

    private int copies = 1;
    private ColorMode colorMode;
    private DuplexType duplexMode;
    private MediaSize paperSize;
    private Orientation orientation;
    private PrintQuality quality;

    /**
     * No value is checked: copies can be any int and any setting can be null.
     */
    public PrintOptions(int copies, ColorMode colorMode, DuplexType duplexMode, MediaSize paperSize,
                        Orientation orientation, PrintQuality quality) {
        this.copies = copies;
        this.colorMode = colorMode;
        this.duplexMode = duplexMode;
        this.paperSize = paperSize;
        this.orientation = orientation;
        this.quality = quality;
    }

    public int getCopies() {
        return copies;
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    public DuplexType getDuplexMode() {
        return duplexMode;
    }

    public MediaSize getPaperSize() {
        return paperSize;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public PrintQuality getQuality() {
        return quality;
    }
}
