/*
 * Holds the values a local printer supports in seven categories: print quality, color, duplex,
 * media size, media source, media type and margin type. Each category is an ArrayList that starts
 * empty. The matching add method appends a value only when the list does not already contain an
 * equal one, and returns true if it appended or false for a duplicate. The getters hand back the
 * list object itself, so changes a caller makes through it go straight into this object without
 * the duplicate check.
 */
package com.hp.eprint.local.data.printer;

import com.hp.eprint.printer.data.ColorMode;
import com.hp.eprint.printer.data.DuplexMode;
import com.hp.eprint.printer.data.InputBinType;
import com.hp.eprint.printer.data.MarginType;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.MediaType;
import com.hp.eprint.printer.data.PrintQualityMode;

import java.util.ArrayList;
import java.util.List;

public class LocalPrinterCapabilities {

    /**
     * Every list keeps values in the order they were first added; uniqueness holds only while
     * values arrive through the add methods.
     */
    private List<PrintQualityMode> mPrintQualities = new ArrayList<>();

    private List<ColorMode> mColors = new ArrayList<>();


    private List<DuplexMode> mDuplex = new ArrayList<>();

    private List<MediaSize> mMediaSizes = new ArrayList<>();

    private List<InputBinType> mMediaSources = new ArrayList<>();

    private List<MediaType> mMediaTypes = new ArrayList<>();
    private List<MarginType> mMarginTypes = new ArrayList<>();


    /**
     * Returns the stored list, not a copy, so the caller also sees later additions.
     */
    public List<ColorMode> getColorModes() {
        return mColors;
    }

    /**
     * Uses contains, so duplicates are judged by equals and each call scans the whole list; a
     * second equal value is ignored and yields false.
     */
    public boolean addColorModes(ColorMode colors) {
        if (!mColors.contains(colors)) {
            mColors.add(colors);
            return true;
        }
        return false;
    }

    public List<DuplexMode> getDuplexModes() {
        return mDuplex;
    }

    public boolean addDuplexModes(DuplexMode duplex) {
        if (!mDuplex.contains(duplex)) {
            mDuplex.add(duplex);
            return true;
        }
        return false;
    }

    public List<PrintQualityMode> getPrintQualities() {
        return mPrintQualities;
    }

    public boolean addPrintQualityModes(PrintQualityMode printQualities) {
        if (!mPrintQualities.contains(printQualities)) {
            mPrintQualities.add(printQualities);
            return true;
        }
        return false;
    }

    public List<MediaSize> getMediaSizes() {
        return mMediaSizes;
    }

    public boolean addMediaSizes(MediaSize mediaSize) {
        if (!mMediaSizes.contains(mediaSize)) {
            mMediaSizes.add(mediaSize);
            return true;
        }
        return false;
    }

    public List<InputBinType> getMediaSources() {
        return mMediaSources;
    }

    public boolean addMediaSources(InputBinType mediaSources) {
        if (!mMediaSources.contains(mediaSources)) {
            mMediaSources.add(mediaSources);
            return true;
        }
        return false;
    }

    public List<MediaType> getMediaTypes() {
        return mMediaTypes;
    }

    public boolean addMediaTypes(MediaType mediaTypes) {
        if (!mMediaTypes.contains(mediaTypes)) {
            mMediaTypes.add(mediaTypes);
            return true;
        }
        return false;
    }


    public List<MarginType> getMarginTypes() {
        return mMarginTypes;
    }

    public boolean addMarginTypes(MarginType marginTypes) {
        if (!mMarginTypes.contains(marginTypes)) {
            mMarginTypes.add(marginTypes);
            return true;
        }
        return false;
    }


    @Override
    public String toString() {
        // Puts each list on its own line, starting with a newline, in field declaration order,
        // using ArrayList's bracketed toString format.
        return "\nmPrintQualities=" + mPrintQualities +
                "\nmColors=" + mColors +
                "\nmDuplex=" + mDuplex +
                "\nmMediaSizes=" + mMediaSizes +
                "\nmMediaSources=" + mMediaSources +
                "\nmMediaTypes=" + mMediaTypes +
                "\nmMarginTypes="+mMarginTypes;
    }


}
