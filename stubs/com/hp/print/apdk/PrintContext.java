/*
 * Stand-in for com.hp.print.apdk.PrintContext, the print context of the native APDK printer driver
 * (not in the project; a driver engine is not rebuilt). It keeps the settings it is given and
 * answers with a plain letter page: 8 x 10.5 inches printable at 300 dpi. Every call succeeds.
 */
package com.hp.print.apdk;

public class PrintContext
{
    private static final float PRINTABLE_WIDTH = 8.0f;
    private static final float PRINTABLE_HEIGHT = 10.5f;
    private static final int RESOLUTION = 300;

    private final SystemServices systemServices;
    private int mediaSource;
    private int paperSize;
    private boolean fullBleed;
    private int customWidth;
    private int customHeight;
    private int duplex;
    private int pixelsPerRow;

    public PrintContext(SystemServices systemServices, int pixelsPerRow, int outputPixelsPerRow, int paperSize,
            int quality, int mediaType, int colorMode, boolean deviceText)
    {
        this.systemServices = systemServices;
        this.pixelsPerRow = pixelsPerRow;
        this.paperSize = paperSize;
    }

    public int getConstructorError()
    {
        return 0;
    }

    public int setMediaSource(int mediaSource)
    {
        this.mediaSource = mediaSource;
        return 0;
    }

    public int setPaperSize(int paperSize, boolean fullBleed)
    {
        this.paperSize = paperSize;
        this.fullBleed = fullBleed;
        return 0;
    }

    public int setCustomSize(int width, int height)
    {
        this.customWidth = width;
        this.customHeight = height;
        return 0;
    }

    public boolean selectDuplexPrinting(int duplex)
    {
        this.duplex = duplex;
        return true;
    }

    public int setPrinterHint(int hint, int value)
    {
        return 0;
    }

    /**
     * These are fixed values: the width, height and 300 dpi ignore paperSize, the custom size and
     * fullBleed, whereas the native context works them out from the chosen paper and printer.
     */
    public float printableWidth()
    {
        return PRINTABLE_WIDTH;
    }

    public float printableHeight()
    {
        return PRINTABLE_HEIGHT;
    }

    public int effectiveResolutionX()
    {
        return RESOLUTION;
    }

    public int effectiveResolutionY()
    {
        return RESOLUTION;
    }

    public boolean rotateImageForBackPage()
    {
        return false;
    }

    public int setPixelsPerRow(int inputPixelsPerRow, int outputPixelsPerRow)
    {
        this.pixelsPerRow = outputPixelsPerRow;
        return 0;
    }
}
