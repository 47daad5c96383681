/*
 * Translates between the app's print settings and the string-keyed extras of a wPrint-style print
 * service. buildPrintIntent reads the incoming intent's URIs, printer and PrintJobSettings. It
 * emits a print-action intent whose extras describe files, pages, copies, media, quality,
 * orientation, sides and color, with applyFitMode, applyCategoryOptions and applyPhotoOptions
 * filling parts of it. In the other direction, getBlockedReasonResId, getJobStatusFromBlockedInfo,
 * hasOnlyTransientBlocks and parsePrinterStatus map blocked-reason and printer-state strings from
 * a result Bundle. They produce message resource ids, job statuses or PrinterStatus values. The
 * getBundle* helpers read a key only when present. Every method is static and no state is kept
 * between calls.
 */
package com.hp.android.print.job;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.R;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.MarginType;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PageRange2;
import com.hp.eprint.options.PageSelection;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperType;

import org.wprint.WprintAttributes;

import java.util.ArrayList;
import java.util.List;

public class PrintIntents {

    private static final String logTag = PrintIntents.class.getName();

    /**
     * Picks the single most severe recognised reason, regardless of array order, and returns its
     * message resource id, or -1 when none match; arr and its elements must be non-null.
     */
    public static int getBlockedReasonResId(String[] arr) {
        int messageResId = -1;

        String highestReason = "no matches";
        // 10 is above every rank, so the first recognised reason always sets the result; each
        // check replaces the current pick only while its rank is above that check's threshold, so
        // a lower rank wins. For example {"jam", "cover-open"} sets rank 2, then rank 0, giving
        // the door-open message.
        int highest = 10;

        for (String reason : arr) {
            Logger.info(logTag, "wPrint additional blocked info: " + reason);

            // 0: High Priority
            if (highest > 0 && reason.equals("cover-open")) {
                highestReason = "BLOCKED_REASON__DOOR_OPEN";
                messageResId = R.string.cPrintJobErrorPrinterDoorOpened;
                highest = 0;
            }

            // 1: Medium Priority
            if (highest > 1 && reason.equals("service-request")) {
                highestReason = "BLOCKED_REASON__SERVICE_REQUEST";
                messageResId = R.string.cPrintJobErrorServiceRequest;
                highest = 1;
            }
            if (highest > 2 && reason.equals("jam")) {
                highestReason = "BLOCKED_REASON__JAMMED";
                messageResId = R.string.cPrintJobErrorPrinterJammed;
                highest = 2;
            }

            // 3: Low Priority
            if (highest > 3 && reason.equals("device-offline")) {
                highestReason = "BLOCKED_REASON__OFFLINE";
                messageResId = R.string.cPrintJobErrorPrinterOffline;
                highest = 3;
            }
            if (highest > 4 && reason.equals("input-media-supply-empty")) {
                highestReason = "BLOCKED_REASON__OUT_OF_PAPER";
                messageResId = R.string.cPrintJobErrorOutOfPaper;
                highest = 4;
            }
            if (highest > 5 && reason.equals("marker-ink-empty")) {
                highestReason = "BLOCKED_REASON__OUT_OF_INK";
                messageResId = R.string.cPrintJobErrorPrinterOutOfInk;
                highest = 5;
            }
            if (highest > 6 && reason.equals("marker-toner-empty")) {
                highestReason = "BLOCKED_REASON__OUT_OF_TONER";
                messageResId = R.string.cPrintJobErrorPrinterOutOfToner;
                highest = 7;
            }
        }

        Logger.info(logTag, "Blocked reason: [" + highest + "] " + highestReason);
        return messageResId;
    }

    /**
     * Requires the original intent to carry extras, a printer Uri, a PrintJobSettings under the
     * attributes key, a non-null MIME type and at least one file; a missing one throws.
     */
    public static Intent buildPrintIntent(Intent originalIntent) {

        Intent printIntent = new Intent();
        Bundle extras = null;

        printIntent.setAction("org.ralvino.intent.ACTION_PRINT");

        extras = originalIntent.getExtras();
        // A multi-file array extra takes precedence; otherwise the single data Uri becomes a
        // one-element list.
        ArrayList<Uri> uris = extras.getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");
        if (uris == null) {
            uris = new ArrayList<Uri>();
            uris.add(originalIntent.getData());
        }

        Uri uri0 = uris.get(0);
        // The type comes from the first file only and is replaced below when that file is an
        // image.
        printIntent.setType(FileType.mimeTypeOfFile(uri0.getPath()));

        List<String> fileList = new ArrayList<String>();
        for (Uri uri : uris) {
            fileList.add(uri.getPath());
        }
        // file-list holds the paths of all URIs in their original order.
        printIntent.putExtra("file-list", fileList.toArray(new String[uris.size()]));
        printIntent.putExtra("printer-address",
                ((Uri) originalIntent.getParcelableExtra("org.ralvino.intent.extra.PRINTER")).getPath());

        printIntent.putExtra("print-job-handle",
                originalIntent.getStringExtra("print-job-handle"));

        PrintJobSettings printOptions = (PrintJobSettings) extras.getSerializable("org.ralvino.intent.extra.ATTRIBUTES");
        applyFitMode(printIntent, printOptions);

        // Selecting all pages sends an empty page-range; any narrower selection sends its string
        // form.
        PageSelection pages = printOptions.getPageSelection();
        if (pages.getRange() != PageRange2.ALL) {
            printIntent.putExtra("page-range", pages.toString());
        } else {
            printIntent.putExtra("page-range", "");
        }
        printIntent.putExtra("copies", printOptions.getCopies());

        // Whether the job counts as a photo is judged from the first file alone. Several images
        // become "image/hpimage", a single JPEG keeps the JPEG type, and any other single image is
        // sent as PNG.
        boolean isPhoto = FileUtils.isImageFile(uri0.getPath());
        if (isPhoto) {
            if (fileList.size() > 1) {
                printIntent.setType("image/hpimage");
            } else if (FileType.JPEG.hasExtension(FileUtils.extractFileExtension(uri0.getPath()))) {
                printIntent.setType(FileType.JPEG.getMimeType());
            } else {
                printIntent.setType(FileType.PNG.getMimeType());
            }
        }

        // media-source is always set here; applyPhotoOptions may put the same value again.
        String mediaSource = printOptions.getMediaCategory().toString();
        printIntent.putExtra("media-source", mediaSource);

        PaperType wMediaType = printOptions.getPaperType();
        printIntent.putExtra("media-type", WprintAttributes.toMediaType(wMediaType));

        String mediaName = null;

        new LocalPrinter(originalIntent.getExtras());

        // Sheet sizes go through applyCategoryOptions, which marks the job Photo or Doc from
        // isPhoto, while the small photo sizes always use applyPhotoOptions. A size not listed
        // leaves mediaName null, so neither media-size-name nor a document category is added.
        switch (printOptions.getPaperSize()) {
        case LETTER:
            mediaName = "na_letter_8.5x11in";
            applyCategoryOptions(printIntent, isPhoto, printOptions.getMarginType());
            break;
        case A4:
            mediaName = "iso_a4_210x297mm";
            applyCategoryOptions(printIntent, isPhoto, printOptions.getMarginType());
            break;
        case A5:
            mediaName = "iso_a5_148x210mm";
            applyCategoryOptions(printIntent, isPhoto, printOptions.getMarginType());
            break;
        case SUPER_B:
            mediaName = "na_super-b_13x19in";
            applyCategoryOptions(printIntent, isPhoto, printOptions.getMarginType());
            break;
        case LEGAL:
            mediaName = "na_legal_8.5x14in";
            applyCategoryOptions(printIntent, isPhoto, printOptions.getMarginType());
            break;
        case JIS_B4:
            mediaName = "jis_b4_257x364mm";
            applyCategoryOptions(printIntent, isPhoto, printOptions.getMarginType());
            break;
        case JIS_B5:
            mediaName = "jis_b5_182x257mm";
            applyCategoryOptions(printIntent, isPhoto, printOptions.getMarginType());
            break;
        case ISO_B4:
            mediaName = "iso_b4_250x353mm";
            applyCategoryOptions(printIntent, isPhoto, printOptions.getMarginType());
            break;
        case ISO_B5:
            mediaName = "iso_b5_176x250mm";
            applyCategoryOptions(printIntent, isPhoto, printOptions.getMarginType());
            break;

        case SIZE_3x5:
            mediaName = "na_index-3x5_3x5in";
            applyPhotoOptions(printIntent, printOptions.getMarginType(), wMediaType, mediaSource);
            break;
        case SIZE_4x6:
            mediaName = "na_index-4x6_4x6in";
            applyPhotoOptions(printIntent, printOptions.getMarginType(), wMediaType, mediaSource);
            break;
        // Both 3.5x5 variants map to the same media name.
        case SIZE_3_5x5_CLOUD:
        case SIZE_3_5x5:
            mediaName = "oe_photo-l_3.5x5in";
            applyPhotoOptions(printIntent, printOptions.getMarginType(), wMediaType, mediaSource);
            break;
        case SIZE_5x7:
            mediaName = "na_5x7_5x7in";
            applyPhotoOptions(printIntent, printOptions.getMarginType(), wMediaType, mediaSource);
            break;
        }

        if (mediaName != null) {
            printIntent.putExtra("media-size-name", mediaName);
        }

        printIntent.putExtra("print-quality", WprintAttributes.toPrintQuality(printOptions.getPrintQuality()));

        // Orientation is forced only when the intent type is one of the two web MIME types and the
        // first file is an image. Landscape web gives landscape; everything else sends "auto".
        boolean isWeblike = (originalIntent.getType().equals(FileType.EPRINT_WEB_LANDSCAPE.getMimeType()) || originalIntent
                .getType().equals(FileType.EPRINT_WEB_PORTRAIT.getMimeType()));
        if (isWeblike && isPhoto) {
            Orientation wOrientation = originalIntent.getType().equals(FileType.EPRINT_WEB_LANDSCAPE.getMimeType()) ? Orientation.LANDSCAPE
                    : Orientation.PORTRAIT;
            printIntent.putExtra("orientation-requested", WprintAttributes.toOrientation(wOrientation));
        } else {
            printIntent.putExtra("orientation-requested", "auto");
        }

        DuplexMode wSides = printOptions.getDuplexMode();
        String sides = WprintAttributes.toSides(wSides);
        // sides is added only for a set duplex mode that does not map to "one-sided", so a null or
        // one-sided mode leaves the key out.
        if (wSides != null && !"one-sided".equals(sides)) {
            printIntent.putExtra("sides", sides);

        }

        String intent = WprintAttributes.toColorMode(printOptions.getColorMode());
        printIntent.putExtra("print-color-mode", intent);

        Logger.info(PrintIntents.class.getName(), "Unified/wprint intent data: " + printIntent.getExtras());
        return printIntent;
    }

    /**
     * Starts at OFFLINE, so a missing or unrecognised printer-status also yields OFFLINE.
     */
    public static PrinterStatus parsePrinterStatus(Bundle extras) {
        PrinterStatus status = PrinterStatus.OFFLINE;

        String printerStatusKey = "printer-status";
        String printerStatus = extras.getString(printerStatusKey);

        // The reason string is built only for the log lines, e.g. {"jam", "device-offline"}
        // becomes "[jam;device-offline;]"; null and empty entries are skipped.
        String reason = "[";
        boolean offline = false;

        String[] blockedInfo = extras.getStringArray("print-job-blocked-info");
        if (blockedInfo != null) {
            for (String info : blockedInfo) {
                if (info != null && info.length() > 0) {
                    reason += (info + ";");
                    if ("device-offline".equals(info)) {
                        offline = true;
                    }
                }
            }
        }
        reason += "]";

        Logger.info(logTag, "Converting printer status from: " + printerStatus + " => " + reason);

        if ("print-state-idle".equals(printerStatus)) {
            status = PrinterStatus.ONLINE;
        } else if ("print-state-running".equals(printerStatus)) {
            status = PrinterStatus.BUSY;
        } else if ("print-state-unknown".equals(printerStatus)) {
            status = PrinterStatus.BUSY;
        } else if ("print-state-blocked".equals(printerStatus)) {
            // A blocked printer counts as offline only when "device-offline" is among the reasons;
            // any other block, and the unknown state, are reported as BUSY.
            if (offline) {
                status = PrinterStatus.OFFLINE;
            } else {
                status = PrinterStatus.BUSY;
            }
        }
        Logger.info(logTag, "Converting printer status to: " + status + "[" + printerStatus + " => " + reason + "]");
        return status;
    }

    /**
     * Returns null only for a missing key; a key present with a null value gives the text "null"
     * through String.valueOf.
     */
    public static String getBundleValueAsString(Bundle extras, String name) {
        String value = null;
        if (extras.containsKey(name)) {
            value = String.valueOf(extras.get(name));
        }
        return value;
    }

    /**
     * Both flags are always written and never both true; only FILL enables fill-page, while FIT
     * and every other scale type fit to the page.
     */
    private static void applyFitMode(Intent printIntent, PrintJobSettings printOptions) {
        switch (printOptions.getScaleType()) {
        case FIT:
            printIntent.putExtra("fit-to-page", true);
            printIntent.putExtra("fill-page", false);
            break;
        case FILL:
            printIntent.putExtra("fit-to-page", false);
            printIntent.putExtra("fill-page", true);
            break;
        default:
            printIntent.putExtra("fit-to-page", true);
            printIntent.putExtra("fill-page", false);
            break;
        }
    }

    /**
     * Always marks the job Photo, whatever the file type, and turns full-bleed on only for
     * marginless output.
     */
    private static void applyPhotoOptions(Intent intent, MarginType margins, PaperType mediaType, String mediaSource) {
        intent.putExtra("print-document-category", "Photo");
        if (margins == MarginType.MARGIN_LESS) {
            intent.putExtra("full-bleed", "on");
        }

        // The source is written again unless the paper type matches "Plain", in which case the
        // value put earlier stays.
        if (!mediaType.matchesName("Plain")) {
            intent.putExtra("media-source", mediaSource);
        }
    }

    /**
     * The margin type arrives as sides; full-bleed is set only for a marginless photo, and
     * documents are marked "Doc" without it.
     */
    private static void applyCategoryOptions(Intent includedPrintIntent, boolean isPhoto, MarginType sides) {
        if (isPhoto) {
            includedPrintIntent.putExtra("print-document-category", "Photo");
            if (sides == MarginType.MARGIN_LESS) {
                includedPrintIntent.putExtra("full-bleed", "on");
            }
        } else {
            includedPrintIntent.putExtra("print-document-category", "Doc");
        }
    }

    // checks if a LocalPrinter supports a specific capability
    private static boolean supportsCapability(LocalPrinter printer, String capability) {
        // A capability matches when it equals the string form of one of the printer's media sizes.
        for (PaperSize size : printer.getCapabilities().getMediaSizes()) {
            if (size.toString().equals(capability))
                return true;
        }
        return false;
    }

    /**
     * Unlike getBlockedReasonResId, the first recognised reason in array order decides, e.g.
     * {"jam", "input-media-supply-empty"} gives JAMMED. It returns null when nothing matches or
     * the array is empty.
     */
    public static PrintJobStatus getJobStatusFromBlockedInfo(String[] reason) {
        for (String info : reason) {
            Logger.info(logTag, "wPrint additional blocked info: " + info);

            if (info.equals("input-media-supply-empty")) {
                return PrintJobStatus.FAILED_BLOCKED_REASON__OUT_OF_PAPER;
            }
            if (info.equals("device-offline")) {
                return PrintJobStatus.FAILED_BLOCKED_REASON__OFFLINE;
            }
            if (info.equals("marker-ink-empty")) {
                return PrintJobStatus.FAILED_BLOCKED_REASON__OUT_OF_INK;
            }
            if (info.equals("marker-toner-empty")) {
                return PrintJobStatus.FAILED_BLOCKED_REASON__OUT_OF_TONER;
            }
            if (info.equals("jam")) {
                return PrintJobStatus.FAILED_BLOCKED_REASON__JAMMED;
            }
            if (info.equals("cover-open")) {
                return PrintJobStatus.FAILED_BLOCKED_REASON__DOOR_OPEN;
            }
        }
        return null;
    }

    /**
     * Returns true when every blocked reason is "device-busy" or "unknown", or when no blocked reasons are given.
     */
    public static boolean hasOnlyTransientBlocks(Bundle extras) {
        String[] blockedInfo = getBundleStringArray(extras, "print-job-blocked-info");
        if (blockedInfo != null) {
            for (String reason : blockedInfo) {
                Logger.info(logTag, "Checking blocked reason: " + reason);
                // Any reason other than the two transient ones ends the check at once.
                if (!reason.equals("device-busy")
                        && !reason.equals("unknown")) {
                    // a non-transient blocked reason was found
                    return false;
                }
            }
            return true;
        } else {
            // A missing key is only logged and then treated like an empty list.
            Logger.info(logTag, "Invalid blocked reason");
        }
        return true;
    }

    /**
     * Gives false for a missing key, and Bundle.getBoolean also returns the false default when the
     * stored value is not a boolean.
     */
    public static boolean getBundleBoolean(Bundle extras, String name) {
        boolean value = false;
        if (extras.containsKey(name)) {
            value = extras.getBoolean(name, false);
        }
        return value;
    }

    public static String[] getBundleStringArray(Bundle extras, String name) {
        String[] value = null;
        if (extras.containsKey(name)) {
            // The cast throws ClassCastException when the key holds something other than a String
            // array.
            value = (String[]) extras.get(name);
        }
        return value;
    }

}
