package com.hp.eprint.job;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.hp.eprint.device.InputBin;
import com.hp.eprint.device.Printer;
import com.hp.eprint.media.MediaSize;
import com.hp.eprint.media.MediaType;

import java.net.UnknownHostException;

/**
 * Models a print job. The print job contains the print settings used to print
 * a document originating in a specific application.
 */
public final class PrintJob
        implements Parcelable
{
    static final String TAG = PrintJob.class.getSimpleName();

    private final ClassLoader classLoader;

    private String appName;
    private ColorMode colorMode;
    private int copies;
    private String jobOwner;
    private String docName;
    private DuplexMode duplexMode;
    private float mediaHeight;
    private MediaSize mediaSize;
    private MediaType mediaType;
    private float mediaWidth;
    private String comment;
    private Orientation orientation;
    private PageRange pageRange;
    private float pageHeight;
    private MediaSize requestedMediaSize;
    private float pageWidth;
    private InputBin.InputBinSupported inputBin;
    private PrintQuality printQuality;
    private int changeFlags = 0;

    private Printer printer;
    private Intent rasterIntent;

    /**
     * Creates a new {@link PrintJob} instance from parcelled data.
     * 
     * @param source The {@link Parcel} instance from where data is to be
     *            extracted.
     */
    PrintJob(Parcel source)
        throws UnknownHostException
    {
        // The defaults below are all overwritten by the parcel reads; the field order must match
        // writeToParcel exactly.
        this.classLoader = getClass().getClassLoader();
        this.appName = null;
        this.colorMode = ColorMode.COLOR;
        this.copies = 1;
        this.jobOwner = null;
        this.docName = null;
        this.duplexMode = DuplexMode.NONE;
        this.mediaHeight = MediaSize.LETTER.height;
        this.mediaSize = MediaSize.LETTER;
        this.mediaType = MediaType.PLAIN;
        this.mediaWidth = MediaSize.LETTER.width;
        this.comment = null;
        this.orientation = null;
        this.pageRange = null;
        this.pageHeight = MediaSize.LETTER.height;
        this.requestedMediaSize = MediaSize.LETTER;
        this.pageWidth = MediaSize.LETTER.width;
        this.printer = null;
        this.printQuality = PrintQuality.NORMAL;
        this.inputBin = InputBin.InputBinSupported.MAIN_TRAY;
        
        appName =
                source.readString();
        colorMode =
                (ColorMode) source.readParcelable(this.classLoader);
        copies =
                source.readInt();
        jobOwner =
                source.readString();
        docName =
                source.readString();
        duplexMode =
                (DuplexMode) source.readParcelable(this.classLoader);
        changeFlags =
                source.readInt();
        mediaHeight =
                source.readFloat();
        mediaSize =
                (MediaSize) source.readParcelable(this.classLoader);
        mediaType =
                (MediaType) source.readParcelable(this.classLoader);
        mediaWidth =
                source.readFloat();
        comment =
                source.readString();
        orientation =
                (Orientation) source.readParcelable(this.classLoader);
        pageRange =
                (PageRange) source.readParcelable(this.classLoader);
        pageHeight =
                source.readFloat();
        requestedMediaSize =
                (MediaSize) source.readParcelable(this.classLoader);
        pageWidth =
                source.readFloat();
        // printer and rasterIntent are always null here, so both are always read as new
        // parcelables.
        if (this.printer == null) {
            this.printer = (Printer)source.readParcelable(this.classLoader);
        } else {
            this.printer.readFromParcel(source);
        }
        printQuality =
                (PrintQuality) source.readParcelable(this.classLoader);
        if (rasterIntent == null) {
            rasterIntent = (Intent)source.readParcelable(this.classLoader);
        } else {
            rasterIntent.readFromParcel(source);
        }
        
        // Read last because writeToParcel writes it last; adding fields means changing both
        // methods at the same place.
        inputBin = (InputBin.InputBinSupported) source.readParcelable(this.classLoader);
    }

    /**
     * Creates a new instance of {@link PrintJob} for a given printer.
     * 
     * @param printer The {@link Printer} for which this print job will apply.
     * @param rasterIntent The intent describing the content to print.
     * @throws IllegalArgumentException If <em>rasterIntent</em> is null. 
     */
    public PrintJob(Printer printer, Intent rasterIntent)
    {
        if (rasterIntent == null) {
            throw new IllegalArgumentException("rasterIntent can not be null");
        }
        // Same defaults as the parcel constructor, except that the printer and intent come from
        // the arguments.
        this.classLoader = getClass().getClassLoader();
        this.appName = null;
        this.colorMode = ColorMode.COLOR;
        this.copies = 1;
        this.jobOwner = null;
        this.docName = null;
        this.duplexMode = DuplexMode.NONE;
        this.mediaHeight = MediaSize.LETTER.height;
        this.mediaSize = MediaSize.LETTER;
        this.mediaType = MediaType.PLAIN;
        this.mediaWidth = MediaSize.LETTER.width;
        this.comment = null;
        this.orientation = null;
        this.pageRange = null;
        this.pageHeight = MediaSize.LETTER.height;
        this.requestedMediaSize = MediaSize.LETTER;
        this.pageWidth = MediaSize.LETTER.width;
        this.printer = null;
        this.printQuality = PrintQuality.NORMAL;
        
        this.printer = printer;
        this.rasterIntent = rasterIntent;
        this.inputBin = InputBin.InputBinSupported.MAIN_TRAY;

    }

    /**
     * Copies the settings of <em>src</em> into this print job and returns
     * flags indicating what has been updated: 0x1 if the application name was
     * copied, 0x8 if the document name was copied and 0x1000 if the printer
     * was copied. The flag 0x4000 is always set.
     * 
     * @param src The print job from which data is to be copied.
     * @return The change flags.
     */
    public final int copyFrom(PrintJob src)
    {
        int flags = 0;
        if (src.appName != null) {
            this.appName = src.appName;
            flags |= 0x1;
        }
        this.colorMode = src.colorMode;
        this.copies = src.copies;
        if (src.docName != null) {
            this.docName = src.docName;
            flags |= 0x8;
        }
        this.duplexMode = src.duplexMode;
        // The change flags of the source are copied as they are; the flags built in this method
        // are returned, not stored.
        this.changeFlags = src.changeFlags;
        this.mediaHeight = src.mediaHeight;
        this.mediaSize = src.mediaSize;
        this.mediaType = src.mediaType;
        this.mediaWidth = src.mediaWidth;
        this.comment = src.comment;
        this.orientation = src.orientation;
        // The page range is shared with the source, not copied, so later changes to it affect both
        // jobs.
        this.pageRange = src.pageRange;
        this.pageHeight = src.pageHeight;
        this.requestedMediaSize = src.requestedMediaSize;
        this.pageWidth = src.pageWidth;
        
        // A null source printer leaves the current printer and clears no flag; an existing printer
        // is updated in place rather than replaced.
        if (src.printer != null) {
            if (this.printer == null) {
                this.printer = src.printer;
                flags |= 0x1000;
            } else {
                this.printer.copyFrom(src.printer);
                flags |= 0x1000;
            }
        }
        
        this.printQuality = src.printQuality;
        // fillIn with flags 0 only copies fields not already set on this intent, so it adds to
        // this intent's contents rather than replacing them.
        this.rasterIntent.fillIn(src.rasterIntent, 0);
        this.inputBin = src.inputBin;
        
        // Always set, so a return value is never 0.
        flags |= 0x4000;
        
        return flags;
    }

    /**
     * Returns the application that originated this print job.
     * 
     * @return The application name, or "Unknown" if there is no application
     *         name for this job.
     */
    public final String getAppName()
    {
        return (appName != null ? appName : "Unknown");
    }

    /**
     * Changes the media size of this print job to the given dimensions. If the
     * page size exceeds the new media size, the page size is set to match it.
     * 
     * @param height The paper height.
     * @param width The paper width.
     * @see MediaSize
     * @throws IllegalArgumentException if <em>width</em> &lt; 1.0 or <em>height</em> &lt; 1.0
     */
    public final void setMediaSize(float height, float width)
    {
        if (height < 1.0f) {
            throw new IllegalArgumentException("height can not be < 1.0");
        }
        if (width < 1.0f) {
            throw new IllegalArgumentException("width can not be < 1.0");
        }
        
        // The matching named size is looked up for any dimensions; the result is stored as given.
        MediaSize requestedSize = MediaSize.findByDimensions(height, width);
        
        mediaSize = requestedSize;
        mediaHeight = height;
        mediaWidth = width;

        // The page shrinks to the media only when it would not fit; a smaller page is left as it
        // is.
        if ((pageHeight > height) || (pageWidth > width)) {
            requestedMediaSize = requestedSize;
            pageHeight = height;
            pageWidth = width;
        }
    }

    /**
     * Changes the number of copies for this print job.
     * 
     * @param copies The number of copies for this print job.
     * @throws IllegalArgumentException if <em>copies</em> &lt; 1
     */
    public final void setCopies(int copies)
    {
        // Zero and negative counts are both rejected.
        if (copies <= 0) {
            throw new IllegalArgumentException("copies can not be < 1");
        }
        this.copies = copies;
    }
    
    /**
     * Sets the input paper bin that this print job is to print from.
     */
    public final void setInputBin(InputBin.InputBinSupported inputBin)
    {
        this.inputBin = inputBin;
    }

    /**
     * Sets the {@link Printer} for this print job. If the printer does not
     * support duplex printing, the duplex mode is reset to
     * {@link DuplexMode#NONE}.
     * 
     * @param printer The {@link Printer} for this print job.
     * @throws IllegalArgumentException if <em>printer</em> is null
     */
    public final void setPrinter(Printer printer)
    {
        if (printer == null) {
            throw new IllegalArgumentException("printer can not be null");
        }
        this.printer = printer;
        
        // Switching to a printer without duplex support drops any duplex setting, so the job never
        // asks for duplex the printer cannot do.
        if (duplexMode != DuplexMode.NONE && !printer.isDuplexCapable()) {
            duplexMode = DuplexMode.NONE;
        }
    }

    /**
     * Sets the new {@link ColorMode} for this print job.
     * 
     * @param colorMode The {@link ColorMode} for this print job.
     * @throws IllegalArgumentException if <em>colorMode</em> is null
     */
    public final void setColorMode(ColorMode colorMode)
    {
        if (colorMode == null) {
            throw new IllegalArgumentException("colorMode can not be null");
        }
        
        this.colorMode = colorMode;
    }

    /**
     * Sets the orientation for this print job.
     * 
     * @param orientation The {@link Orientation} for this print job.
     * @throws IllegalArgumentException if <em>orientation</em> is null
     */
    public final void setOrientation(Orientation orientation)
    {
        if (orientation == null) {
            throw new IllegalArgumentException("orientation can not be null");
        }
        this.orientation = orientation;
    }

    /**
     * Sets the {@link PageRange} that this print job is to print.
     * 
     * @param pageRange The page range selection for this print job.
     * @throws IllegalArgumentException if <em>pageRange</em> is null
     */
    public final void setPageRange(PageRange pageRange)
    {
        if (pageRange == null) {
            throw new IllegalArgumentException("pageRange can not be null");
        }
        this.pageRange = pageRange;
    }

    /**
     * Sets the {@link PrintQuality} for this print job.
     * 
     * @param printQuality The {@link PrintQuality} for this print job.
     * @throws IllegalArgumentException if <em>printQuality</em> is null
     */
    public final void setPrintQuality(PrintQuality printQuality)
    {
        if (printQuality == null) {
            throw new IllegalArgumentException("printQuality can not be null");
        }
        this.printQuality = printQuality;
    }
    
    /**
     * Changes the media size of this print job. If the page size exceeds the
     * new media size, the page size is set to match it.
     *  
     * @param mediaSize The paper size for this print job.
     * @throws IllegalArgumentException if <em>mediaSize</em> is
     *             {@link MediaSize#CUSTOM} or if <em>mediaSize</em> is null
     */
    public final void setMediaSize(MediaSize mediaSize)
    {
        if (mediaSize == null) {
            throw new IllegalArgumentException("mediaSize can not be null");
        }
        if (mediaSize == MediaSize.CUSTOM) {
            throw new IllegalArgumentException("use setMediaSize(float, float)" +
                    " for custom media size");
        }
        this.mediaSize = mediaSize;
        mediaHeight = mediaSize.height;
        mediaWidth = mediaSize.width;
        
        if (pageHeight > this.mediaSize.height || pageWidth > this.mediaSize.width) {
            requestedMediaSize = mediaSize;
            pageHeight = mediaSize.height;
            pageWidth = mediaSize.width;
        }
    }

    /**
     * Changes the media type of this print job.
     * 
     * @param mediaType The {@link MediaType} for this print job.
     * @throws IllegalArgumentException if <em>mediaType</em> is null
     */
    public final void setMediaType(MediaType mediaType)
    {
        if (mediaType == null) {
            throw new IllegalArgumentException("mediaType can not be null");
        }
        this.mediaType = mediaType;
    }

    /**
     * Changes the application name that originated this print job.
     * 
     * @param appName The application name associated with this print job.
     */
    public final void setAppName(String appName)
    {
        if (appName == null) {
            throw new IllegalArgumentException("appName can not be null");
        }
        this.appName = appName;
    }

    /**
     * Sets the duplex mode for this print job and indicates if the duplex mode
     * has been successfully applied.
     * 
     * @param duplexMode The duplex mode for this print job.
     * @return <b>true</b> if the duplex mode has been applied; otherwise it is
     *         ignored and the returned value is <b>false</b>.
     * @throws IllegalArgumentException if <em>duplexMode</em> is null 
     */
    public final boolean setDuplexMode(DuplexMode duplexMode)
    {
        if (duplexMode == null) {
            throw new IllegalArgumentException("duplexMode can not be null");
        }
        
        // NONE is always accepted; any other mode needs both duplex-capable media and a
        // duplex-capable printer, otherwise the old mode is kept and false is returned.
        boolean duplexModeSet = duplexMode == DuplexMode.NONE ||
                (this.mediaType.supportsDuplex && printer != null &&
                printer.isDuplexCapable());
        
        if (duplexModeSet) {
            this.duplexMode = duplexMode;
        }
        
        return duplexModeSet;
    }

    /**
     * Returns the {@link ColorMode} of this print job.
     * 
     * @return The color mode of this print job.
     */
    public final ColorMode getColorMode()
    {
        return colorMode;
    }

    /**
     * Sets the page size used by this print job. The page size can not exceed
     * the media size.
     * 
     * @param height Page height.
     * @param width Page width.
     * @see MediaSize
     * @throws IllegalArgumentException if <em>width</em> &lt; 1.0; <em>height</em> &lt; 1.0; 
     *            <em>height</em> &gt; {@link #getMediaHeight()}; 
     *            <em>width</em> &gt; {@link #getMediaWidth()}
     */
    public final void setPageSize(float height, float width)
    {
        if (height < 1.0f) {
            throw new IllegalArgumentException("height can not be < 1.0");
        }
        // The page must fit inside the current media, so set the media size before the page size.
        if (height > mediaHeight) {
            throw new IllegalArgumentException("height can not be > mediaHeight");
        }
        if (width < 1.0f) {
            throw new IllegalArgumentException("width can not be < 1.0");
        }
        if (width > mediaWidth) {
            throw new IllegalArgumentException("width can not be > mediaWidth");
        }

        requestedMediaSize = MediaSize.findByDimensions(height, width);
        pageHeight = height;
        pageWidth = width;
    }

    /**
     * Sets the owner of this print job.
     * 
     * @param jobOwner The owner to be assigned to this print job. It can be
     *            null, if this information is unavailable. 
     */
    public final void setJobOwner(String jobOwner)
    {
        this.jobOwner = jobOwner;
    }

    /**
     * Verifies if this print job has the same orientation and media
     * dimensions as the referenced print job.
     * 
     * @param job The print job with the paper specs against which to compare.
     */
    public final boolean hasSameMediaAs(PrintJob job)
    {
        // Floats are compared exactly; null orientations on both jobs count as equal.
        return this == job || (job != null && orientation == job.orientation &&
                mediaHeight == job.mediaHeight && mediaWidth == job.mediaWidth);
    }

    /**
     * Returns the number of copies for this print job.
     * 
     * @return The number of copies for this print job.
     */
    public final int getCopies()
    {
        return copies;
    }

    /**
     * Sets the document name for this print job.
     * 
     * @param docName The document name associated with this print job.
     */
    public final void setDocName(String docName)
    {
        if (docName == null) {
            throw new IllegalArgumentException("docName can not be null");
        }
        this.docName = docName;
    }

    /**
     * Returns the owner of this print job.
     * 
     * @return The owner of this print job.
     */
    public final String getJobOwner()
    {
        return jobOwner;
    }

    /**
     * Sets the comment associated with this print job.
     * 
     * @param comment The comment associated with this print job.
     */
    public final void setComment(String comment)
    {
        this.comment = comment;
    }
    
    @Override
    public final int describeContents()
    {
        return 0;
    }

    /**
     * Returns the document name associated with this print job.
     * 
     * @return The document name, or "Unknown" if it is not known.
     */
    public final String getDocName()
    {
        return (docName != null ? docName : "Unknown");
    }

    /**
     * Returns the {@link DuplexMode} currently in use by this print job.
     * 
     * @return The duplex mode for this print job.
     */
    public final DuplexMode getDuplexMode()
    {
        return duplexMode;
    }

    /**
     * Returns the current change flags for this print job.
     * 
     * @return The current change flags.
     */
    public final int getChangeFlags()
    {
        return changeFlags;
    }
    
    /**
     * Returns <b>true</b> if the page width of this print job equals the
     * media width.
     * 
     * @return <b>true</b> if the page width spans the full media width.
     */
    public final boolean isFullMedia()
    {
        // Only the width is compared; the height is not checked.
        return pageWidth == mediaWidth;
    }

    /**
     * Returns the media height of this print job.
     * 
     * @return The media height of this print job.
     */
    public final float getMediaHeight()
    {
        return mediaHeight;
    }

    /**
     * Returns the media size associated with this print job.
     * 
     * @return The media size of this print job.
     */
    public final MediaSize getMediaSize()
    {
        return mediaSize;
    }

    /**
     * Returns the media width of this print job.
     * 
     * @return The media width of this print job.
     */
    public final float getMediaWidth()
    {
        return mediaWidth;
    }

    /**
     * Returns the {@link MediaType} associated with this print job.
     * 
     * @return The media type.
     */
    public final MediaType getMediaType()
    {
        return mediaType;
    }

    /**
     * Returns the intended orientation that this print job shall use.
     * 
     * @return The {@link Orientation} value for this print job.
     */
    public final Orientation getOrientation()
    {
        return orientation;
    }

    /**
     * Returns the {@link PageRange} selection of this print job.
     * 
     * @return The {@link PageRange} selection of this print job, or <b>null</b>
     *         if it has not been set.
     */
    public final PageRange getPageRange()
    {
        return pageRange;
    }

    /**
     * Returns the ratio between the page height and width for this print job.
     * 
     * @return The ratio between page height and width.
     * @see #getPageHeight()
     * @see #getPageWidth()
     */
    public final float getPageAspectRatio()
    {
        // Height over width, e.g. 11 by 8.5 gives about 1.29; the setters keep the width at 1.0 or
        // more.
        return pageHeight / pageWidth;
    }

    /**
     * Returns the page height used by this print job.
     * 
     * @return The page height.
     * @see #getPageWidth()
     */
    public final float getPageHeight()
    {
        return pageHeight;
    }

    /**
     * Returns the requested page size that this print job will use.
     * 
     * @return The requested {@link MediaSize}.
     */
    public final MediaSize getRequestedMediaSize()
    {
        return requestedMediaSize;
    }

    /**
     * Returns the page width used by this print job.
     * 
     * @return The page width.
     * @see #getPageHeight()
     */
    public final float getPageWidth()
    {
        return pageWidth;
    }

    /**
     * Returns the {@link Printer} assigned to this print job.
     * 
     * @return The {@link Printer} object.
     */
    public final Printer getPrinter()
    {
        return printer;
    }

    /**
     * Returns the {@link PrintQuality} in use by this print job.
     * 
     * @return The print quality assigned to the print job.
     */
    public final PrintQuality getPrintQuality()
    {
        return printQuality;
    }

    @Override
    public final String toString()
    {
        return getAppName() + " (" + getDocName() + ")";
    }
    
    /**
     * Returns the intent describing the content of this print job.
     */
    public final Intent getRasterIntent()
    {
        return rasterIntent;
    }
    
    /**
     * Returns the input paper bin that this print job is to print from.
     */
    public final InputBin.InputBinSupported getInputBin()
    {
        return inputBin;
    }
    
    /**
     * Returns the comment associated with this print job.
     * 
     * @return The comment associated with this print job or null if not set.
     */
    public final String getComment()
    {
        return comment;
    }
    
    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        // The write order is the parcel format read by PrintJob(Parcel); both must change
        // together.
        dest.writeString(appName);
        dest.writeParcelable(colorMode, flags);
        dest.writeInt(copies);
        dest.writeString(jobOwner);
        dest.writeString(docName);
        dest.writeParcelable(duplexMode, flags);
        dest.writeInt(changeFlags);
        dest.writeFloat(mediaHeight);
        dest.writeParcelable(mediaSize, flags);
        dest.writeParcelable(mediaType, flags);
        dest.writeFloat(mediaWidth);
        dest.writeString(comment);
        dest.writeParcelable(orientation, flags);
        dest.writeParcelable(pageRange, flags);
        dest.writeFloat(pageHeight);
        dest.writeParcelable(requestedMediaSize, flags);
        dest.writeFloat(pageWidth);
        dest.writeParcelable(printer, flags);
        dest.writeParcelable(printQuality, flags);
        dest.writeParcelable(rasterIntent, flags);
        
        dest.writeParcelable(inputBin, flags);
    }
    
    public static final Parcelable.Creator CREATOR =	new PrintJobCreator();
}
