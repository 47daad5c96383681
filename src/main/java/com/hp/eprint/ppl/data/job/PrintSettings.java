package com.hp.eprint.ppl.data.job;

/**
 * Print settings
 */
public class PrintSettings {
    /** Number of copies */
    private int numberOfCopies;

    /** Color type */
    private ColorType colorType;

    /** Print quality */
    private PrintQuality printQuality;

    /** Duplex type */
    private DuplexType duplex;

    /** Media size */
    private MediaSize mediaSize;

    /** Orientation type */
    private OrientationType orientation;

    /**
     * Constructor
     */
    public PrintSettings() {
        // The defaults are one copy with every option on DEFAULT, so an unchanged instance leaves
        // those choices to the printer or the service. The setters do not check their values: zero
        // or negative copies and null enums pass through.
        numberOfCopies = 1;
        colorType = ColorType.DEFAULT;
        printQuality = PrintQuality.DEFAULT;
        duplex = DuplexType.DEFAULT;
        mediaSize = MediaSize.DEFAULT;
        orientation = OrientationType.DEFAULT;
    }

    /**
     * Get number of copies
     * @return Number of copies
     */
    public int getNumberOfCopies() {
        return numberOfCopies;
    }

    /**
     * Set number of copies
     * @param numberOfCopies
     *            Number of copies
     */
    public void setNumberOfCopies(int numberOfCopies) {
        // No range check is made, so 0 or a negative count is stored as given.
        this.numberOfCopies = numberOfCopies;
    }

    /**
     * Get color type
     * @return Color type
     */
    public ColorType getColorType() {
        return colorType;
    }

    /**
     * Set color type
     * @param colorType Color type
     */
    public void setColorType(ColorType colorType) {
        this.colorType = colorType;
    }

    /**
     * Get print quality
     * @return Print quality
     */
    public PrintQuality getPrintQuality() {
        return printQuality;
    }

    /**
     * Set print quality
     * @param printQuality Print quality
     */
    public void setPrintQuality(PrintQuality printQuality) {
        this.printQuality = printQuality;
    }

    /**
     * Get duplex type
     * @return Duplex type
     */
    public DuplexType getDuplex() {
        return duplex;
    }

    /**
     * Set duplex type
     * @param duplex Duplex type
     */
    public void setDuplex(DuplexType duplex) {
        this.duplex = duplex;
    }

    /**
     * Get media size
     * @return Media size
     */
    public MediaSize getMediaSize() {
        return mediaSize;
    }

    /**
     * Set media size
     * @param mediaSize Media size
     */
    public void setMediaSize(MediaSize mediaSize) {
        this.mediaSize = mediaSize;
    }

    /**
     * Get orientation type
     * @return Orientation type
     */
    public OrientationType getOrientationType() {
        return orientation;
    }

    /**
     * Set orientation type
     * @param orientationType Orientation type
     */
    public void setOrientationType(OrientationType orientationType) {
        this.orientation = orientationType;
    }
}
