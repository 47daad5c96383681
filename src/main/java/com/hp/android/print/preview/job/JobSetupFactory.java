/*
 * Builds the default PrintJobSettings for a new job from the current printer in PrintersManager
 * and whether the content is an image. Every job starts with one copy and all pages selected.
 * Color, duplex, quality, orientation, margins, paper and scaling are filled from the printer's
 * capabilities only when a current printer exists on a path other than PPL or WIFIP2P. Each public
 * helper picks one value: a capability when one is present, else a fixed default when capabilities
 * are null or lack it.
 */
package com.hp.android.print.preview.job;

import com.hp.android.print.job.PrintJobSettings;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.MarginType;
import com.hp.eprint.options.MediaCategory;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PageRange2;
import com.hp.eprint.options.PageSelection;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperTray;
import com.hp.eprint.options.PaperType;
import com.hp.eprint.options.PrintQuality;
import com.hp.eprint.options.ScaleType;

import java.util.Locale;
import java.util.Set;

/**
 * Designed to create the default job setup data to use when initializing the print session
 *
 */
public class JobSetupFactory {

    private static final String TAG = JobSetupFactory.class.getName();

    /**
     * constructs default data based upon printer and print type
     * @param isImage whether the print type is image type
     * @param numberOfPages number of pages
     * @return job's default data
     */
    public static PrintJobSettings createDefaultJobSetup(boolean isImage, int numberOfPages) {
        PrintJobSettings jobAttrs;
        final CombinedPrinter targetPrinter = PrintersManager.getInstance().getCurrentPrinter();

        jobAttrs = new PrintJobSettings();
        jobAttrs.setCopies(1);
        jobAttrs.setPageSelection(new PageSelection(numberOfPages, PageRange2.ALL));

        // Without a current printer, or on PPL or WIFIP2P, only copies and page selection are set
        // by this factory.
        boolean isReset = targetPrinter != null
                && targetPrinter.getPrintPath() != PrintCategory.PPL && targetPrinter.getPrintPath() != PrintCategory.WIFIP2P;
        if (isReset) {
            applyJobAttributes(targetPrinter.getCapabilities(),
                    jobAttrs,
                    isImage,
                    targetPrinter.getPrintPath() == PrintCategory.LOCAL);

            // Must run after applyJobAttributes, since getScalingMode reads the paper size and
            // margin type set there.
            jobAttrs.setScaleType(getScalingMode(jobAttrs));
        }
        return jobAttrs;
    }

    /**
     * Fills the job attributes from capabilities.
     */
    private static void applyJobAttributes(PrinterCapabilities capabilities, PrintJobSettings jobAttrs, boolean isImage, boolean isAuto) {

        Logger.info(TAG, "::setUpJobAttributes");
        jobAttrs.setColorMode(chooseColorMode(capabilities));
        jobAttrs.setDuplexMode(getDefaultDuplex());
        jobAttrs.setPrintQuality(getPrintQuality(capabilities, isImage, isAuto));
        jobAttrs.setOrientation(getDefaultOrientation());
        jobAttrs.setMarginType(getMarginMode(capabilities, isImage));

        // Paper size, type and category all come from a single PaperTray, so they stay consistent
        // with each other.
        PaperTray paperTray = getMediaAttributes(capabilities, isImage);
        jobAttrs.setPaperSize(paperTray.getPaperSize());
        jobAttrs.setPaperType(paperTray.getPaperType());
        jobAttrs.setMediaCategory(paperTray.getMediaCategory());
    }

    public static DuplexMode getDefaultDuplex() {
        // default duplex to none
        return DuplexMode.NONE;
    }

    public static ColorMode chooseColorMode(PrinterCapabilities capabilities) {
        // apply color/grey based upon color capability
        final boolean isColor = capabilities == null || capabilities.getColorModes().contains(ColorMode.COLOR);
        return isColor ? ColorMode.COLOR : ColorMode.GREY_CMY;
    }

    public static Orientation getDefaultOrientation() {
        // default orientation of the printable will always be the portrait
        return Orientation.PORTRAIT;
    }

    public static MarginType getMarginMode(PrinterCapabilities capabilities, boolean isImage) {
        // borderless only for images on printers that support it
        final boolean isBorderless = isImage
                && capabilities != null
                && capabilities.getMarginTypes().contains(MarginType.MARGIN_LESS);
        return isBorderless ? MarginType.MARGIN_LESS : MarginType.NONE;
    }

    public static PrintQuality getPrintQuality(PrinterCapabilities capabilities, boolean isImage, boolean isAuto) {
        // print quality is determined by available and type.
        // BEST mode when available and it is an image, photo-mode.
        final PrintQuality quality;
        // isAuto overrides everything else. For example, an image on a non-local printer listing
        // BEST gets BEST, while the same job on a LOCAL printer gets AUTO.
        if (isAuto) {
            quality = PrintQuality.AUTO;
        } else {
            quality = isImage && capabilities != null && capabilities.getPrintQualities().contains(PrintQuality.BEST)
                    ? PrintQuality.BEST : PrintQuality.NORMAL;
        }
        return quality;
    }

    public static PaperTray getMediaAttributes(PrinterCapabilities capabilities, boolean isPhoto) {
        PaperTray result;

        // examine the photo specific value
        result = com.hp.android.print.preview.job.PrintJobSettings.findSetting(capabilities, isPhoto ? 501 : 500, isPhoto ? PaperSize.SIZE_5x7 : PaperSize.getDefault());

        if (result == null) {
            PaperSize selectedPaperSize = PaperSize.getDefault();
            PaperType selectedPaperType = PaperType.fromString("Plain");

            final MediaCategory unknownCategory = MediaCategory.GENERIC_MEDIA;
            MediaCategory selectedMediaSource = unknownCategory;

            if (capabilities != null) {
                Set<MediaCategory> sources = capabilities.getMediaSources();
                // MAIN is used when listed, otherwise GENERIC_MEDIA. Without capabilities, the
                // tray keeps the default size, "Plain" type and GENERIC_MEDIA.
                selectedMediaSource = sources.contains(MediaCategory.MAIN) ? MediaCategory.MAIN : unknownCategory;

                if (isPhoto) {
                    boolean defaultSet = false;

                    // in Japan prefer the 3.5x5 or 3x5 sizes
                    String localCountry = Locale.getDefault().getCountry();
                    Set<PaperSize> paperSizes = capabilities.getMediaSizes();
                    // In the Japan locale 3.5x5 wins over 3x5. If neither is supported, the 4x6
                    // check below still applies. For example, a printer listing 3x5 and 4x6 gets
                    // 3x5 in Japan and 4x6 elsewhere.
                    if (localCountry.equals(Locale.JAPAN.getCountry())) {
                        if (paperSizes.contains(PaperSize.SIZE_3_5x5)) {
                            selectedPaperSize = PaperSize.SIZE_3_5x5;
                            defaultSet = true;
                        } else if (paperSizes.contains(PaperSize.SIZE_3x5)) {
                            selectedPaperSize = PaperSize.SIZE_3x5;
                            defaultSet = true;
                        }
                    }

                    if (!defaultSet && paperSizes.contains(PaperSize.SIZE_4x6)) {
                        selectedPaperSize = PaperSize.SIZE_4x6;
                    }

                    if (sources.contains(MediaCategory.PHOTO)) {
                        selectedMediaSource = MediaCategory.PHOTO;
                    }

                    // prefer the "HPPhoto" paper type when available
                    Set<PaperType> mediaTypes = capabilities.getMediaTypes();
                    // The first media type in the set's iteration order whose name matches wins;
                    // if none matches, "Plain" stays.
                    for (PaperType paperType : mediaTypes) {
                        if (paperType.matchesName("HPPhoto")) {
                            selectedPaperType = paperType;
                            break;
                        }
                    }
                }
            }

            result = new PaperTray();
            result.setPaperSize(selectedPaperSize);
            result.setPaperType(selectedPaperType);
            result.setMediaCategory(selectedMediaSource);
        }
        return result;
    }

    public static ScaleType getScalingMode(PrintJobSettings jobSettings) {
        // auto scaling only for borderless media with margin-less sides, fit otherwise
        return jobSettings.getPaperSize().isBorderless() && jobSettings.getMarginType().equals(MarginType.MARGIN_LESS) ? ScaleType.AUTO : ScaleType.FIT;
    }

}
