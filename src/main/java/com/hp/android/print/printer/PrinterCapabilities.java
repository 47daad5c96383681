/*
 * Holds the sets of options a printer reports, such as media sizes and types, trays, quality,
 * color, duplex and margins. Each set is mapped from an optional XML element list by the Simple
 * XML framework, and the class is serializable so it can travel with the printer. Each set is a
 * TreeSet, so its elements iterate in their natural sorted order and duplicates collapse.
 */
package com.hp.android.print.printer;

import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.MarginType;
import com.hp.eprint.options.MediaCategory;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperTray;
import com.hp.eprint.options.PaperType;
import com.hp.eprint.options.PrintQuality;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

import org.simpleframework.xml.ElementList;

public class PrinterCapabilities implements Serializable {

    /**
     * Each field starts as an empty TreeSet, so a freshly built object answers with empty sets
     * rather than null.
     */
    @ElementList(name = "MediaSize", required = false)
    private Set<PaperSize> mediaSizes = new TreeSet<>();

    @ElementList(name = "MediaType", required = false)
    private Set<PaperType> mediaTypes = new TreeSet<>();

    @ElementList(name = "MediaSource", required = false)
    private Set<MediaCategory> mediaSources = new TreeSet<>();

    @ElementList(name = "PrintQuality", required = false)
    private Set<PrintQuality> printQualities = new TreeSet<>();

    @ElementList(name = "ColorMode", required = false)
    private Set<ColorMode> colorModes = new TreeSet<>();

    @ElementList(name = "SidesDuplex", required = false)
    private Set<DuplexMode> sidesDuplexes = new TreeSet<>();

    @ElementList(name = "MarginType", required = false)
    private Set<MarginType> marginTypes = new TreeSet<>();

    @ElementList(name = "Media", required = false)
    private Set<PaperTray> medias = new TreeSet<>();

    /**
     * Getters return the live sets, not copies, so a caller that changes a returned set changes
     * this object's capabilities.
     */
    public Set<PaperSize> getMediaSizes() {
        return mediaSizes;
    }

    public Set<PaperType> getMediaTypes() {
        return mediaTypes;
    }

    public Set<MediaCategory> getMediaSources() {
        return mediaSources;
    }

    public Set<PrintQuality> getPrintQualities() {
        return printQualities;
    }

    public Set<ColorMode> getColorModes() {
        return colorModes;
    }

    public Set<DuplexMode> getSidesDuplexes() {
        return sidesDuplexes;
    }

    public Set<MarginType> getMarginTypes() {
        return marginTypes;
    }

    public Set<PaperTray> getMedias() {
        return medias;
    }
}
