/*
 * Stand-in for org.wprint.WprintAttributes of the wPrint print library (not served): turns the
 * job's paper type, orientation, sides, colour and print quality into the values the local print
 * path's "media-type", "orientation-requested", "sides", "print-color-mode" and "print-quality"
 * extras carry.
 */
package org.wprint;

import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperType;
import com.hp.eprint.options.PrintQuality;

public final class WprintAttributes
{
    private WprintAttributes()
    {
    }

    /** Photo paper prints as glossy photographic media; other paper lets the printer choose. */
    public static String toMediaType(PaperType paperType)
    {
        if (paperType != null && paperType.getKind() == PaperType.KIND_PHOTO)
        {
            return "photographic-glossy";
        }
        return "auto";
    }

    public static String toOrientation(Orientation orientation)
    {
        if (orientation == Orientation.LANDSCAPE)
        {
            return "landscape";
        }
        if (orientation == Orientation.PORTRAIT)
        {
            return "portrait";
        }
        return "auto";
    }

    /** Book binding turns on the long edge, tablet binding on the short edge. */
    public static String toSides(DuplexMode duplexMode)
    {
        if (duplexMode == DuplexMode.BOOK)
        {
            return "two-sided-long-edge";
        }
        if (duplexMode == DuplexMode.TABLET)
        {
            return "two-sided-short-edge";
        }
        return "one-sided";
    }

    /** Both grey modes print monochrome. */
    public static String toColorMode(ColorMode colorMode)
    {
        if (colorMode == ColorMode.GREY_CMY || colorMode == ColorMode.GREY_K)
        {
            return "monochrome";
        }
        return "color";
    }

    public static String toPrintQuality(PrintQuality quality)
    {
        if (quality == null)
        {
            return "normal";
        }
        switch (quality)
        {
            case BEST:
                return "high";
            case FAST_DRAFT:
                return "draft";
            default:
                return "normal";
        }
    }
}
