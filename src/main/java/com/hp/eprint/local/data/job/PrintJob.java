/*
 * Holds the settings of one print request built from an Android intent. The constructor reads
 * integer printer traits and job attributes from the extras and rejects zero values. It derives
 * the name, format and MIME type from the file path, then parseTraits picks one value per setting
 * from the bits both masks share. Media size and printed size are each kept as an enum plus float
 * dimensions, and the setters keep the printed area no larger than the media, passing it through
 * adjustMargin when the printer lacks full-bleed support. For images, parseImagePrintedSize is
 * called after construction; it relies on mediaSize and replaces the orientation that was chosen
 * from the traits.
 */
package com.hp.eprint.local.data.job;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.preview.CropUtils;
import com.hp.android.print.preview.PageRange;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.eprint.printer.data.ColorMode;
import com.hp.eprint.printer.data.DuplexMode;
import com.hp.eprint.printer.data.InputBinType;
import com.hp.eprint.printer.data.MarginType;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.MediaType;
import com.hp.eprint.printer.data.OrientationType;
import com.hp.eprint.printer.data.PrintQualityMode;
import com.hp.eprint.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class PrintJob {

    public static final int MANUAL_FEEDER_TRAY = 2;
    public static final int MANUAL_ENV_TRAY = 3;
    public static final int CDDVD_TRAY = 14;
    private static final String TAG = PrintJob.class.getName();
    /**
     * Zero marks a page count that no metadata bundle supplied; with it, the constructor builds no
     * PageRange.
     */
    private static final int UNKNOWN_TOTAL_PAGES = 0;
    private static final String UNKNOWN = "Unknown";
    public static final int MAIN_TRAY = 1;
    public static final int SECONDARY_TRAY = 4;
    public static final int HAGAKI_DUPLEXER_TRAY = 5;
    public static final int PHOTO_TRAY = 6;
    public static final int AUTOMATIC_TRAY = 7;
    private Intent jobIntent;
    private String appName;
    private String docName;
    private String docFormat;
    private String mimeType;
    /**
     * Both are bit masks, combined with a bitwise AND in parseTraits. The constructor rejects 0
     * for either, and no setter changes them afterwards.
     */
    private int printerTraits = 0;
    private int jobAttributes = 0;
    private Bundle extras;
    private MediaSize mediaSize;
    /**
     * The float dimensions sit beside the enum so that setMediaSize(float, float) keeps the exact
     * values passed in. Both start at 0 until a media size is set.
     */
    private float mediaWidth, mediaHeight;
    /**
     * This is the printed area inside the media. The setters keep each dimension at or below the
     * matching media dimension before any margins are added.
     */
    private MediaSize printedSize;
    private float printedWidth;
    private float printedHeight;
    private DuplexMode duplexMode;
    private InputBinType sourceTray;
    private MarginType marginType;
    private ColorMode colorMode;
    private MediaType mediaType;
    private OrientationType orientation;
    private PrintQualityMode printQuality;
    private PageRange pageRange = null;
    private int copies = 1;
    /**
     * Starts at 0, a value that setExtraDryTime itself rejects, so 0 is only seen before any call
     * to that setter.
     */
    private int extraDryTime = 0;
    private Uri printableUri;

    /**
     * Builds the job from the print intent extras: printer traits, job attributes, copies and page range.
     *
     * @param job     intent received by the application when the print action was chosen
     * @param fileUri uri of the file to print
     */
    public PrintJob(final Intent job, final Uri fileUri) throws IOException, IllegalArgumentException {
        jobIntent = job;

        if (jobIntent == null) {
            throw new IllegalArgumentException("job intent can not be null");
        }

        // The extras bundle is kept whole; getPrinter returns it, and adjustMargin and
        // getPrinterFamily read from it later.
        extras = jobIntent.getExtras();

        if (extras == null) {
            throw new IllegalArgumentException("printer can not be null");
        }

        printerTraits = extras.getInt("org.ralvino.intent.extra.PRINTER_TRAITS");

        if (printerTraits == 0) {
            throw new IllegalArgumentException("printer traits are empty");
        }

        jobAttributes = extras.getInt("org.ralvino.intent.extra.ATTRIBUTES");

        if (jobAttributes == 0) {
            throw new IllegalArgumentException("job attributes are empty");
        }

        // The uri is rebuilt from the path alone, so the stored uri is a file uri whatever scheme
        // fileUri had. docName below is this full uri string, not just the file name.
        printableUri = Uri.fromFile(new File(fileUri.getPath()));

        if (printableUri == null) {
            throw new IllegalArgumentException("file uri can not be null");
        }

        String filepath = printableUri.toString();
        String extension = FileUtils.extractFileExtension(filepath);

        // The app name is read from the application context, so the application must be
        // initialised before a job is built.
        setAppName(EprintApplication.getAppContext().getString(R.string.app_name));
        setDocName(filepath);
        setDocFormat(extension);
        // The MIME type comes from the file extension alone. isPdf, isImage and isWebImage all
        // depend on it, so it must be set before the page range check below.
        setMimeType(MimeType.fromExtension(extension).toString());

        // Runs before copies and pages are read because it fixes media, orientation and duplex. It
        // throws if the chosen duplex mode cannot be applied, which aborts construction.
        parseTraits(printerTraits, jobAttributes);

        // Bundle.getInt gives 0 for a missing key, so a missing or non-positive count leaves the
        // default of one copy.
        int numCopies = extras.getInt("org.ralvino.intent.extra.COPIES");
        if (numCopies > 0) {
            setCopies(numCopies);
        }

        // Page ranges are only read for PDF files. When no metadata bundle gives a total page
        // count, a null range is stored and logged.
        String strPageRange = extras.getString("org.ralvino.intent.extra.PAGES");
        if (null != strPageRange && isPdf()) {
            int totPage = UNKNOWN_TOTAL_PAGES;
            final ArrayList<Bundle> bundleArray = jobIntent.getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
            if (bundleArray != null) {
                // If several bundles carry a page count, the last one wins: counts of 5 and then
                // 12 give 12.
                for (Bundle bundle : bundleArray) {
                    if (bundle.containsKey("com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES")) {
                        totPage = bundle.getInt("com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES");
                    }
                }
            }

            PageRange pRange = null;

            if (totPage != UNKNOWN_TOTAL_PAGES) {
                pRange = new PageRange(totPage, strPageRange);
            }
            setPageRange(pRange);
        }
    }

    /**
     * Reads only the image bounds and sets orientation and printed size from them. It needs
     * mediaSize, which parseTraits always sets during construction.
     */
    public void parseImagePrintedSize() throws IOException {

        BitmapFactory.Options options;

        try {
            options = Util.decodeImageBounds(printableUri, EprintApplication.getAppContext().getContentResolver());

        } catch (FileNotFoundException e) {
            // A missing file is rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException("image file could not be opened!");
        }

        Pair<Float, Float> printedSize;

        // Web images take their orientation from the intent type. A size is computed for the
        // media, and the image is then fitted inside it.
        if (isWebImage()) {
            this.setOrientation(CropUtils.getOrientationFromType(this.jobIntent.getType()));
            printedSize = CropUtils.calculateWebPrintedSize(options.outWidth, options.outHeight,
                    this.mediaSize, this.orientation);
            printedSize = CropUtils.calculateFittedPrintedSize(options.outWidth, options.outHeight,
                    printedSize, this.orientation);
        } else {

            // Other images take their orientation from their pixel dimensions and start from the
            // whole media area.
            this.setOrientation(
                    CropUtils.getOrientationFromSize(options.outWidth, options.outHeight));

            printedSize = new Pair<>(this.mediaSize.getWidth(), this.mediaSize.getHeight());

            // Photo sizes keep the whole media area; any other size is fitted to the image's
            // proportions.
            if (!this.mediaSize.isPhotoSize()) {
                printedSize = CropUtils.calculateFittedPrintedSize(options.outWidth,
                        options.outHeight, printedSize, this.orientation);
            }
        }

        // The pair is ordered (width, height), but setPrintedSize takes (height, width), hence
        // second then first. Values are clamped to the media there.
        this.setPrintedSize(printedSize.second, printedSize.first);

    }

    private void parseTraits(final int printerTraits, final int jobAttributes) throws IllegalArgumentException {
        // Only bits set in both masks count; for example, printer 0b1011 and job 0b0110 give
        // 0b0010. For each setting the first matching value is taken, otherwise a fixed default.
        int sharedTraits = printerTraits & jobAttributes;

        if (!ColorMode.getColorModes(sharedTraits).isEmpty()) {
            setColorMode(ColorMode.getColorModes(sharedTraits).get(0));
        } else {
            setColorMode(ColorMode.GREY_K);
        }

        if (!InputBinType.getMediaSources(sharedTraits).isEmpty()) {
            setSourceTray(InputBinType.getMediaSources(sharedTraits).get(0));
        } else {
            setSourceTray(InputBinType.GENERIC_MEDIA);
        }

        if (!MarginType.getMarginTypes(sharedTraits).isEmpty()) {
            setMarginType(MarginType.getMarginTypes(sharedTraits).get(0));
        } else {
            setMarginType(MarginType.NONE);
        }

        if (!MediaType.getMediaTypes(sharedTraits).isEmpty()) {
            setMediaType(MediaType.getMediaTypes(sharedTraits).get(0));
        } else {
            setMediaType(MediaType.PLAIN);
        }

        if (!OrientationType.getOrientationTypes(sharedTraits).isEmpty()) {
            setOrientation(OrientationType.getOrientationTypes(sharedTraits).get(0));
        } else {
            setOrientation(OrientationType.AUTO);
        }

        if (!PrintQualityMode.getPrintQualities(sharedTraits).isEmpty()) {
            setPrintQuality(PrintQualityMode.getPrintQualities(sharedTraits).get(0));
        } else {
            setPrintQuality(PrintQualityMode.NORMAL);
        }

        // The media size must be set before the printed size, because setPrintedSize rejects sizes
        // larger than mediaHeight and mediaWidth, which are 0 until then. In the fallback to
        // letter, the printed size stays at 0 by 0.
        if (!MediaSize.getMediaSizes(sharedTraits).isEmpty()) {
            setMediaSize(MediaSize.getMediaSizes(sharedTraits).get(0));
            setPrintedSize(MediaSize.getMediaSizes(sharedTraits).get(0));
        } else {
            setMediaSize(MediaSize.LETTER);
        }

        // Duplex is handled last because getDuplexSupported reads mediaType, which is set above.
        DuplexMode duplexMode = DuplexMode.NONE;
        if (!DuplexMode.getDuplexModes(sharedTraits).isEmpty()) {
            duplexMode = DuplexMode.getDuplexModes(sharedTraits).get(0);
        }
        if (!setDuplexMode(duplexMode)) {
            Log.d("PrintJob", "The duplex mode " + duplexMode + " could not be applied ");
            throw new IllegalArgumentException("The duplex mode " + duplexMode + " could not be applied ");
        }

    }

    @Override
    public String toString() {
        // For example, app name Print and document doc.pdf give "Print (doc.pdf)".
        return getAppName() + " (" + getDocName() + ")";
    }


    public String getAppName() {
        // The name and format getters return the Unknown text instead of null.
        return appName == null ? UNKNOWN : appName;
    }


    public void setAppName(final String appName) {
        if (appName == null) {
            throw new IllegalArgumentException("appName can not be null");
        }
        this.appName = appName;
    }


    public String getDocFormat() {
        return docFormat == null ? UNKNOWN : docFormat;
    }


    public void setDocFormat(final String docFormat) {
        // Unlike the name setters, this one accepts null; getDocFormat then reports Unknown.
        this.docFormat = docFormat;
    }


    public String getDocName() {
        return docName == null ? UNKNOWN : docName;
    }


    public void setDocName(final String docName) {
        if (docName == null) {
            throw new IllegalArgumentException("docName can not be null");
        }
        this.docName = docName;
    }


    public ColorMode getColorMode() {
        return colorMode;
    }


    public void setColorMode(final ColorMode colorMode) {
        if (colorMode == null) {
            throw new IllegalArgumentException("colorMode can not be null");
        }
        this.colorMode = colorMode;
    }


    public int getCopies() {
        return copies;
    }


    public void setCopies(final int copies) {
        if (copies < 1) {
            throw new IllegalArgumentException("copies can not be < 1");
        }
        this.copies = copies;
    }


    public DuplexMode getDuplexMode() {
        return duplexMode;
    }


    /**
     * When a mode other than NONE is requested but not supported, this returns false and keeps the
     * previous mode. NONE is always stored.
     */
    public boolean setDuplexMode(final DuplexMode duplexMode) {
        if (duplexMode == null) {
            throw new IllegalArgumentException("duplexMode can not be null");
        }
        boolean result = true;
        if (duplexMode != DuplexMode.NONE && !getDuplexSupported()) {
            result = false;
        } else {
            this.duplexMode = duplexMode;
        }
        return result;
    }


    /**
     * Duplex needs both the chosen media type and the printer traits to allow it. mediaType must
     * already be set, or the first call throws a NullPointerException.
     */
    public boolean getDuplexSupported() {
        return mediaType.isDuplexSupported()
                && printerTraits != 0
                && DuplexMode.isDuplexCapable(printerTraits);
    }


    public int getExtraDryTime() {
        return extraDryTime;
    }


    public void setExtraDryTime(final int extraDryTime) {
        // Values from 5 upward are accepted.
        if (extraDryTime < 5) {
            throw new IllegalArgumentException("extraDryTime can not be < 5");
        }
        this.extraDryTime = extraDryTime;
    }


    public float getMediaAspectRatio() {
        // Height over width, so 11 by 8.5 gives about 1.29. While the width is still 0, float
        // division yields NaN or infinity rather than throwing.
        return mediaHeight / mediaWidth;
    }


    public float getMediaHeight() {
        return mediaHeight;
    }


    public MediaSize getMediaSize() {
        return mediaSize;
    }


    public float getMediaWidth() {
        return mediaWidth;
    }


    public void setMediaSize(final MediaSize mediaSize) {
        if (mediaSize == null) {
            throw new IllegalArgumentException("mediaSize can not be null");
        }
        // CUSTOM has no fixed dimensions of its own, so custom sizes go through the float
        // overload.
        if (mediaSize == MediaSize.CUSTOM) {
            throw new IllegalArgumentException("use setMediaSize(float, float) for custom media size");
        }
        this.mediaSize = mediaSize;
        mediaHeight = mediaSize.getHeight();
        mediaWidth = mediaSize.getWidth();
        // If the printed area no longer fits in either dimension, it is reset to the full media;
        // for example, printed 11 by 8.5 on new media 6 by 4 becomes 6 by 4. adjustMargin is not
        // called here.
        if (printedHeight > mediaSize.getHeight() || printedWidth > mediaSize.getWidth()) {
            printedSize = mediaSize;
            printedHeight = mediaSize.getHeight();
            printedWidth = mediaSize.getWidth();
        }
    }


    public void setMediaSize(final float height, final float width) {
        if (height < 1.0f) {
            throw new IllegalArgumentException("height can not be < 1.0");
        }
        if (width < 1.0f) {
            throw new IllegalArgumentException("width can not be < 1.0");
        }

        // The enum comes from a size lookup, but the dimension fields keep the exact floats passed
        // in.
        MediaSize mediaSize = MediaSize.getBySize(height, width);
        this.mediaSize = mediaSize;
        mediaHeight = height;
        mediaWidth = width;
        if (printedHeight > height || printedWidth > width) {
            printedSize = mediaSize;
            printedHeight = height;
            printedWidth = width;
        }
    }


    public MediaType getMediaType() {
        return mediaType;
    }


    public void setMediaType(final MediaType mediaType) {
        if (mediaType == null) {
            throw new IllegalArgumentException("mediaType can not be null");
        }
        this.mediaType = mediaType;
    }


    public OrientationType getOrientation() {
        return orientation;
    }


    public void setOrientation(final OrientationType orientation) {
        if (orientation == null) {
            throw new IllegalArgumentException("orientation can not be null");
        }
        this.orientation = orientation;
    }

    public PageRange getPageRange() {
        return pageRange;
    }

    public void setPageRange(final PageRange pageRange) {
        // Null is allowed and only logged; the constructor stores null when the page count is
        // unknown.
        if (pageRange == null) {
            Log.d(TAG, ">> PageRange is NULL <<");
        }
        this.pageRange = pageRange;
    }


    public float getPrintedAspectRatio() {
        return printedHeight / printedWidth;
    }


    public float getPrintedHeight() {
        return printedHeight;
    }


    public MediaSize getPrintedSize() {
        return printedSize;
    }


    public float getPrintedWidth() {
        return printedWidth;
    }


    public void setPrintedSize(final MediaSize printedSize) {
        if (printedSize == null) {
            throw new IllegalArgumentException("printedSize can not be null");
        }
        if (printedSize == MediaSize.CUSTOM) {
            throw new IllegalArgumentException("use setPrintedSize(float, float) for custom printed size");
        }
        // Unlike the float overload, which clamps, this overload rejects a size larger than the
        // media.
        if (printedSize.getHeight() > mediaHeight) {
            throw new IllegalArgumentException("printed height can not be > media height");
        }
        if (printedSize.getWidth() > mediaWidth) {
            throw new IllegalArgumentException("printed width can not be > media width");
        }
        this.printedSize = printedSize;
        printedHeight = printedSize.getHeight();
        printedWidth = printedSize.getWidth();
        adjustMargin();
    }


    /**
     * For example, height 0.5 and width 20 on 11 by 8.5 media become 1.0 and 8.5. The enum is then
     * looked up from the clamped values.
     */
    public void setPrintedSize(final float height, final float width) {
        float floatHeight = height;
        float floatWidth = width;

        // clamp to at least 1.0 and at most the media size
        if (height < 1.0f) {
            floatHeight = 1.0f;
        }
        if (floatHeight > mediaHeight) {
            floatHeight = mediaHeight;
        }
        if (width < 1.0f) {
            floatWidth = 1.0f;
        }
        if (floatWidth > mediaWidth) {
            floatWidth = mediaWidth;
        }

        MediaSize printedSize = MediaSize.getBySize(floatHeight, floatWidth);
        this.printedSize = printedSize;
        printedHeight = floatHeight;
        printedWidth = floatWidth;
        adjustMargin();
    }


    private void adjustMargin() {

        // The traits are read again from the extras rather than from the field. When full bleed is
        // not supported, the printed dimensions are replaced by the result of adding margins for
        // the current media size, and the enum is looked up from them.
        if (!MarginType.isFullBleedSupported(extras.getInt("org.ralvino.intent.extra.PRINTER_TRAITS"))) {

            // The pair is ordered width then height, matching how the result is read back below.
            Pair<Float, Float> size = new Pair<>(printedWidth, printedHeight);

            size = CropUtils.addPrintedSizeMargins(mediaSize, size);
            printedWidth = size.first;
            printedHeight = size.second;
            printedSize = MediaSize.getBySize(printedHeight, printedWidth);


        }
    }


    /**
     * Returns the whole intent extras bundle, not a separate printer object.
     */
    public Bundle getPrinter() {
        return extras;
    }

    public int getPrinterTraits() {
        return printerTraits;
    }


    public Intent getJob() {
        return jobIntent;
    }


    public int getAttributes() {
        return jobAttributes;
    }


    public PrintQualityMode getPrintQuality() {
        return printQuality;
    }


    public void setPrintQuality(final PrintQualityMode printQuality) {
        if (printQuality == null) {
            throw new IllegalArgumentException("printQuality can not be null");
        }
        this.printQuality = printQuality;
    }


    public InputBinType getSourceTray() {
        return this.sourceTray;

    }


    public void setSourceTray(final InputBinType sourceTray) {
        // Unlike most setters here, this one has no null check; parseTraits always passes a value.
        this.sourceTray = sourceTray;
    }


    public MarginType getMarginType() {
        return this.marginType;

    }


    public void setMarginType(final MarginType marginType) {
        this.marginType = marginType;
    }


    public Uri getPrintableUri() {
        return printableUri;
    }


    /**
     * Replacing the uri does not update docName, docFormat or mimeType, which were derived from
     * the original path.
     */
    public void setPrintableUri(final Uri printableUri) {
        this.printableUri = printableUri;
    }

    public String getMimeType() {
        return mimeType;

    }

    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }


    public boolean isImage() {
        if (mimeType == null) {
            return false;
        } else {
            // Any MIME type that begins with image counts.
            return mimeType.startsWith("image");
        }

    }

    public boolean isPdf() {
        if (mimeType == null) {
            return false;
        } else {
            return mimeType.equals(MimeType.PDF.toString());
        }
    }

    /**
     * True only for image files whose intent type equals one of the two web MIME types, landscape
     * or portrait.
     */
    public boolean isWebImage() {
        // An intent without a type is not treated as a web image.
        return (jobIntent != null &&
                isImage() &&
                (MimeType.EPRINT_WEB_LANDSCAPE.toString().equals(
                        jobIntent.getType()) ||
                        MimeType.EPRINT_WEB_PORTRAIT.toString().equals(
                                jobIntent.getType())));
    }


    public boolean isPrinterLaserJet() {
        // Compares the family string from the nested traits bundle with a fixed category string; a
        // missing family gives false.
        String strPrinterFamily = getPrinterFamily();
        boolean res = false;

        if (strPrinterFamily != null) {
            res = strPrinterFamily.equals("com.hpeprint.intent.category.LASERJET");
        }

        return res;
    }


    public boolean isPrinterPentane() {
        // Works the same way as isPrinterLaserJet, but against a different category string.
        String strPrinterFamily = getPrinterFamily();
        boolean res = false;

        if (strPrinterFamily != null) {
            res = strPrinterFamily.equals("com.hpeprint.intent.category.OFFICEJET_PRO");
        }

        return res;
    }


    private String getPrinterFamily() {
        // Returns null when the extras or the PRINTER_TRAITS bundle are missing.
        Bundle traits = (extras == null ? null : extras.getBundle("com.hpeprint.intent.extra.PRINTER_TRAITS"));
        // The family lives in a nested bundle under a different key from the integer traits the
        // constructor reads.
        return (traits == null ? null : traits.getString("com.hpeprint.intent.extra.PRINTER_FAMILY"));
    }
}
