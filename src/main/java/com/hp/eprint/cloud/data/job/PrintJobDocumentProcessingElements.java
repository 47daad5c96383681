package com.hp.eprint.cloud.data.job;

import com.hp.eprint.cloud.data.printer.InputBinName;
import com.hp.eprint.cloud.data.printer.PageScalingMode;
import com.hp.eprint.printer.data.ColorMode;
import com.hp.eprint.printer.data.DuplexMode;
import com.hp.eprint.printer.data.MarginType;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.MediaType;
import com.hp.eprint.printer.data.OrientationType;
import com.hp.eprint.printer.data.PrintQualityMode;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * This object is used to hold the processing elements for printing
 * a document.
 */
@Root(strict=false)
@Order(elements = { "OrientationRequested", "MediaSizeName", "Copies", "PrintQuality", "MediaType", "Plex", "InputBin", "Color", "MarginsType", "PageScaling" })
class PrintJobDocumentProcessingElements {
	
    /**
     * The number of copies.
     */
    @Element(name="Copies", required=false)
    private int mNumberOfCopies;
    
    /**
     * Material to print on, for example plain paper or letterhead.
     */
    @Element(name="MediaType", required=false)
    private String mMediaType;

    /**
     * Print quality for this document.
     */
    @Element(name="PrintQuality", required=false)
    private String mPrintQuality;
    
    /**
     * Color mode.
     */
    @Element(name="Color", required=false)
    private String mColor;
    
    /**
     * Duplex setting.
     */
    @Element(name="Plex", required=false)
    private String mDuplex;
    
    /**
     * Media size.
     */
    @Element(name="MediaSizeName", required=false)
    private String mMediaSize;
    
    /**
     * The margin type.
     */
    @Element(name="MarginsType", required=false)
    private String mMarginType;    
    
    /**
     * Input bin.
     */
    @Element(name="InputBin", required=false)
    private String mInputBin;
    
    /**
     * Orientation to use.
     */
    @Element(name="OrientationRequested", required=false)
    private String mOrientation;
    
    /**
     * Page scaling mode.
     */
    @Element(name="PageScaling", required=false)
    private String mPageScaling;
    
    /**
     * Gets the orientation for this document.
     * @return The OrientationType enum value.
     */
    public OrientationType getOrientation() {
        // The field holds whatever text the XML carried, so the conversion happens on every read;
        // what fromString returns for null or an unknown name is decided by OrientationType, not
        // here.
        return OrientationType.fromString(mOrientation);
    }
    
    /**
     * Sets the orientation type for this document.
     * @param orientation The orientation to use.
     */
    public void setOrientation(OrientationType orientation) {
        // Unlike the other setters, null clears the stored orientation instead of leaving the
        // previous value, so a later serialization omits OrientationRequested.
        mOrientation = orientation != null ? orientation.toString() : null;
    }    
    
    /**
     * Gets the media size for this document.
     * @return The media size.
     */
    public MediaSize getMediaSize() {
        // A missing MediaSizeName element leaves the field null, and the result then depends on
        // MediaSize.fromString.
        return MediaSize.fromString(mMediaSize);
    }
    
    /**
     * Sets the media size for this document.
     * @param mediaSize The size to use.
     */
    public void setMediaSize(MediaSize mediaSize) {
        // Passing null keeps the previous media size; there is no way to clear it through this
        // setter.
        if(mediaSize != null) {
            mMediaSize = mediaSize.toString();
        }
    }

    /**
     * Gets the number of copies to use for printing.
     * @return The number of copies.
     */
    public int getNumberOfCopies() {
        // Copies is optional and primitive, so a document without it reads as 0 rather than as
        // unset.
        return mNumberOfCopies;
    }

    /**
     * Sets the number of copies to use for printing.
     * @param copies The number of copies.
     */
    public void setNumberOfCopies(int copies) {
        // No range check: zero or negative counts are stored and serialized as given.
        mNumberOfCopies = copies;
    }
    
    /**
     * Gets the print quality for this document.
     * @return The quality enum value representing the quality to use.
     */
    public PrintQualityMode getPrintQuality() {
        // The stored string is the enum's toString form, so it round-trips only if
        // PrintQualityMode.fromString accepts that same text.
        return PrintQualityMode.fromString(mPrintQuality);
    }
    
    /**
     * Sets the print quality for this document.
     * @param printQuality The print quality to use.
     */
    public void setPrintQuality(PrintQualityMode printQuality) {
        // A null quality leaves the prior setting in place.
        if(printQuality != null) {
            mPrintQuality = printQuality.toString();
        }
    }
    
    /**
     * Gets the media type for this document.
     * @return The enum value representing the type to use.
     */
    public MediaType getMediaType() {
        // Conversion is delegated to MediaType; unmatched text is handled there.
        return MediaType.fromString(mMediaType);
    }
    
    /**
     * Sets the media type for this document.
     * @param mediaType The type to use.
     */
    public void setMediaType(MediaType mediaType) {
        // A null type is ignored, keeping any earlier value.
        if(mediaType != null) {
            mMediaType = mediaType.toString();
        }
    }
    
    /**
     * Gets the duplex mode (simplex, duplex etc.) for this document.
     * @return The DuplexMode enum value representing the mode to use.
     */
    public DuplexMode getDuplex() {
        // The XML element is named Plex but is read as a DuplexMode.
        return DuplexMode.fromString(mDuplex);
    }
    
    /**
     * Sets the duplex mode to use for this document.
     * @param duplex The mode to use.
     */
    public void setDuplex(DuplexMode duplex) {
        // A null mode is ignored rather than clearing Plex.
        if(duplex != null) {
            mDuplex = duplex.toString();
        }
    }
    
    /**
     * Gets the input bin to use for this document.
     * @return The bin to use.
     */
    public InputBinName getInputBin() {
        // Any missing or unrecognized InputBin text reads back as TRAY_1, so an absent bin cannot
        // be told apart from Tray1.
        return InputBinName.fromString(mInputBin);
    }
    
    /**
     * Sets the input bin to use for this document.
     * @param inputBin The bin to use.
     */
    public void setInputBin(InputBinName inputBin) {
        // A null bin keeps the earlier value.
        if(inputBin != null) {
            mInputBin = inputBin.toString();
        }
    }
    
    /**
     * Gets the color mode (mono or color) to use for this document.
     * @return The mode to use.
     */
    public ColorMode getColor() {
        // Delegates to ColorMode.fromString; a missing Color element passes null to it.
        return ColorMode.fromString(mColor);
    }
    
    /**
     * Sets the color mode to use for this document. If the value is
     * null then nothing is set.
     * @param color the value to set.
     */
    public void setColor(ColorMode color) {
        if(color != null) {
            mColor = color.toString();
        }
    }
    
    /**
     * Gets the margin type setting for this document.
     * @return The setting.
     */
    public MarginType getMarginType() {
        // Delegates to MarginType.fromString; a missing MarginsType passes null to it.
        return MarginType.fromString(mMarginType);
    }
    
    /**
     * Sets the margin type to use for this document.
     * If the value is null then nothing is set.
     * @param marginType The margin type.
     */
    public void setMarginType(MarginType marginType) {
        if(marginType != null) {
            mMarginType = marginType.toString();
        }
    }
    
    /**
     * Gets the page scaling to use for this document.
     * @return The PageScalingMode enum value to use.
     */
    public PageScalingMode getPageScaling() {
        // A missing or unknown PageScaling value reads back as NONE.
        return PageScalingMode.fromString(mPageScaling);
    }
    
    /**
     * Sets the page scaling mode to use for this document.
     * @param pageScaling The value to use.
     */
    public void setPageScaling(PageScalingMode pageScaling) {
        // A null mode keeps the earlier value.
        if(pageScaling != null) {
            mPageScaling = pageScaling.toString();
        }
    }
}
