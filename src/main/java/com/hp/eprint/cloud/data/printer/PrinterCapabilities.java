/*
 * Holds a printer's supported print settings, filled by Simple XML from a
 * PrinterSupportedProcessingElements element, and turns them into lists of print-setting values.
 * Every mapped element is optional, so any field may stay null. The derived getters treat null as
 * empty and build a new ArrayList on each call. The raw getters getColors, getInputBins and
 * getMargins return the field itself, which may be null. Media sizes, media types and plex modes
 * are gathered across all input bins.
 */
package com.hp.eprint.cloud.data.printer;

import com.hp.eprint.printing.settings.ColorMode;
import com.hp.eprint.printing.settings.MarginType;
import com.hp.eprint.printing.settings.MediaSize;
import com.hp.eprint.printing.settings.MediaSource;
import com.hp.eprint.printing.settings.MediaType;
import com.hp.eprint.printing.settings.PrintQualityLevel;
import com.hp.eprint.cloud.data.common.Link;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, parsing skips XML children that have no mapped field here, instead of
 * failing on them.
 */
@Root(name = "PrinterSupportedProcessingElements", strict = false)
public class PrinterCapabilities implements Serializable
{
    @ElementList(required = false, name = "Colors")
    private List<Color> mColors;

    @ElementList(required = false, name = "InputBins")
    private List<InputBin> mInputBins;

    @Element(required = false, name = "Link")
    private Link mLink;

    @ElementList(required = false, name = "Margins")
    private List<Margin> mMargins;

    @ElementList(required = false, name = "PrintQualities")
    private List<PrintQuality> mPrintQualities;

    public List<ColorMode> getColorModes()
    {
        List<ColorMode> colorModes = new ArrayList<>();
        if (mColors != null)
        {
            for (Color color : mColors)
            {
                // Each Color element adds one entry, so duplicates and document order are kept as
                // parsed.
                colorModes.add(color.getValue());
            }
        }
        return colorModes;
    }

    public List<Color> getColors()
    {
        return mColors;
    }

    public List<InputBin> getInputBins()
    {
        return mInputBins;
    }

    public String getLinkLocation()
    {
        // Gives null both when the Link element was absent and whenever the Link itself returns
        // null for its href.
        return (mLink != null) ? mLink.getHref() : null;
    }

    public List<MarginType> getMarginTypes()
    {
        List<MarginType> margins = new ArrayList<>();
        if (mMargins != null)
        {
            for (Margin margin : mMargins)
            {
                margins.add(margin.getValue());
            }
        }
        return margins;
    }

    public List<Margin> getMargins()
    {
        return mMargins;
    }

    /** Media sizes of all input bins, without duplicates. */
    public List<MediaSize> getMediaSizes()
    {
        List<MediaSize> mediaSizes = new ArrayList<>();
        if (mInputBins != null)
        {
            for(InputBin inputBin : mInputBins)
            {
                List<MediaSize> inputBinMediaSizes = inputBin.getMediaSizes();
                // Duplicates are dropped with List.contains, which uses equals, and the first-seen
                // order is kept: bins listing [A4, Letter] and [Letter, A5] give [A4, Letter, A5].
                for(MediaSize mediaSize : inputBinMediaSizes)
                {
                    if(!mediaSizes.contains(mediaSize))
                    {
                        mediaSizes.add(mediaSize);
                    }
                }
            }
        }
        return mediaSizes;
    }

    public List<MediaSource> getMediaSources()
    {
        List<MediaSource> mediaSources = new ArrayList<>();
        if (mInputBins != null)
        {
            for (InputBin inputBin : mInputBins)
            {
                // Gives one entry per bin with no deduplication, so two bins of the same type add
                // that source twice.
                mediaSources.add(inputBin.getType());
            }
        }
        return mediaSources;
    }

    /** Media types of all input bins, without duplicates. */
    public List<MediaType> getMediaTypes()
    {
        List<MediaType> mediaTypes = new ArrayList<>();
        if (mInputBins != null)
        {
            for(InputBin inputBin : mInputBins)
            {
                List<MediaType> inputBinMediaTypes = inputBin.getMediaTypes();
                // Deduplicates in the same way as getMediaSizes, keeping each type at the position
                // where a bin first reports it.
                for(MediaType mediaType : inputBinMediaTypes)
                {
                    if(!mediaTypes.contains(mediaType))
                    {
                        mediaTypes.add(mediaType);
                    }
                }
            }
        }
        return mediaTypes;
    }

    public List<PlexMode> getPlexModes()
    {
        List<PlexMode> plexModes = new ArrayList<>();
        if (mInputBins != null)
        {
            for (InputBin inputBin : mInputBins)
            {
                PlexMode plexMode = inputBin.getPlexMode();
                // Each bin reports a single plex mode, so the result holds each distinct mode
                // once, in the order bins first give it.
                if (!plexModes.contains(plexMode))
                {
                    plexModes.add(plexMode);
                }
            }
        }
        return plexModes;
    }

    public List<PrintQualityLevel> getPrintQualities()
    {
        List<PrintQualityLevel> printQualities = new ArrayList<>();
        if (mPrintQualities != null)
        {
            for (PrintQuality printQuality : mPrintQualities)
            {
                // Keeps the count and order of the PrintQualities entries unchanged, duplicates
                // included.
                printQualities.add(printQuality.getValue());
            }
        }
        return printQualities;
    }
}
