/*
 * Holds eight print settings for a job and converts them to and from one packed int. The int
 * constructor decodes every setting from the same whole value, and toIntent rebuilds a value by
 * OR-ing each setting's toInt result together. The no-argument constructor leaves every field
 * null, so all eight setters must be called before toIntent. toIntent calls toInt on each getter's
 * result and throws NullPointerException on any unset field.
 */
package com.hp.android.print.job;

import com.hp.eprint.printer.data.ColorMode;
import com.hp.eprint.printer.data.DuplexMode;
import com.hp.eprint.printer.data.InputBinType;
import com.hp.eprint.printer.data.MarginType;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.MediaType;
import com.hp.eprint.printer.data.OrientationType;
import com.hp.eprint.printer.data.PrintQualityMode;

public class JobSetupData {
    private ColorMode mColorMode;
    private MediaSize mMediaSize;
    private DuplexMode mDuplexMode;
    private MediaType mMediaType;
    private PrintQualityMode mPrintQuality;
    private MarginType mMarginType;
    private OrientationType mOrientation;
    private InputBinType mMediaSource;

    public JobSetupData() {
        super();
    }

    /**
     * Every fromInt call receives the full jobSetup value rather than a part already cut out of
     * it.
     */
    public JobSetupData(int jobSetup) {
        super();
        setColorMode(ColorMode.fromInt(jobSetup));
        setDuplexMode(DuplexMode.fromInt(jobSetup));
        setMediaSize(MediaSize.fromInt(jobSetup));
        setMediaType(MediaType.fromInt(jobSetup));
        setPrintQuality(PrintQualityMode.fromInt(jobSetup));
        setMarginType(MarginType.fromInt(jobSetup));
        setOrientation(OrientationType.fromInt(jobSetup));
        setMediaSource(InputBinType.fromInt(jobSetup));
    }

    public ColorMode getColorMode() {
        return mColorMode;
    }

    public void setColorMode(ColorMode colorMode) {
        this.mColorMode = colorMode;
    }

    public MediaSize getMediaSize() {
        return mMediaSize;
    }

    public void setMediaSize(MediaSize mediaSize) {
        this.mMediaSize = mediaSize;
    }

    public DuplexMode getDuplexMode() {
        return mDuplexMode;
    }

    public void setDuplexMode(DuplexMode duplexMode) {
        this.mDuplexMode = duplexMode;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mMediaType = mediaType;
    }

    public PrintQualityMode getPrintQuality() {
        return mPrintQuality;
    }

    public void setPrintQuality(PrintQualityMode printQuality) {
        this.mPrintQuality = printQuality;
    }

    public MarginType getMarginType() {
        return mMarginType;
    }

    public void setMarginType(MarginType marginType) {
        this.mMarginType = marginType;
    }

    public OrientationType getOrientation() {
        return mOrientation;
    }

    public void setOrientation(OrientationType orientation) {
        this.mOrientation = orientation;
    }

    public InputBinType getMediaSource() {
        return mMediaSource;
    }

    public void setMediaSource(InputBinType mediaSource) {
        this.mMediaSource = mediaSource;
    }

    public int toIntent() {
        // Starts from 0 so bits that no setting sets stay clear.
        int structure = 0;

        // OR-ing only round-trips through the int constructor if the toInt values of different
        // settings never share bits. For example, hypothetical values 0x1 and 0x4 combine to 0x5
        // and can still be told apart, while 0x1 and 0x1 cannot.
        structure |= getColorMode().toInt();
        structure |= getMediaSize().toInt();
        structure |= getDuplexMode().toInt();
        structure |= getMediaType().toInt();
        structure |= getPrintQuality().toInt();
        structure |= getMarginType().toInt();
        structure |= getOrientation().toInt();
        structure |= getMediaSource().toInt();

        return structure;
    }
}
