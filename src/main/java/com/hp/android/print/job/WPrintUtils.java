/*
 * Converts a print request intent, whose settings arrive as "org.ralvino" extras plus one packed
 * integer of print attributes, into a new wPrint print intent, and turns wPrint status extras back
 * into this app's status values. toWprintIntent copies the files, printer, pages and copies, then
 * decodes media, size, quality, orientation, duplex and color from the attribute bits; photo sizes
 * go through configurePhotoPrint and document sizes through
 * setFillAndFitToPageForDocumentMediaSize. The remaining static methods read wPrint bundles:
 * printer state to PrinterStatus, blocked reasons to a message resource or PrintJobStatus, and
 * typed extra lookups with fallbacks. No state is kept between calls.
 */
package com.hp.android.print.job;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.hp.android.print.R;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.eprint.cloud.data.printer.InputBinName;
import com.hp.eprint.printer.data.ColorMode;
import com.hp.eprint.printer.data.DuplexMode;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.MediaType;
import com.hp.eprint.printer.data.OrientationType;
import com.hp.eprint.printer.data.PageRange;
import com.hp.eprint.printer.data.PrintQualityMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static converters and a nested constants class; it has no instance fields.
 */
public class WPrintUtils {

    private final static String TAG = WPrintUtils.class.getName();

    /**
     * Builds a fresh intent and only reads from the input. The input must carry extras, a pages
     * string and a printer URI, and must hold at least one file URI, since each of these is
     * dereferenced without a null or size check.
     */
    public static Intent toWprintIntent(Intent unifiedIntent) {
        Intent wPrintIntent = new Intent();
        wPrintIntent.setAction("org.ralvino.intent.ACTION_PRINT");

        ArrayList<Uri> fileUris = unifiedIntent.getExtras()
                .getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");
        // With no array extra, the intent's single data URI becomes a one-element list, so single-
        // and multi-file requests share the code below.
        if (fileUris == null) {
            fileUris = new ArrayList<Uri>();
            fileUris.add(unifiedIntent.getData());
        }
        // The first URI alone decides the MIME type and the image check, so a mixed list is typed
        // by its first entry.
        Uri sampleFile = fileUris.get(0);

        wPrintIntent.setType(MimeType.fromPath(sampleFile.getPath()));

        List<String> filesToSend = new ArrayList<String>();
        for (Uri file : fileUris) {
            filesToSend.add(file.getPath());
        }

        // Only URI paths are sent; Uri.getPath drops scheme and authority, so entries are expected
        // to be file paths.
        wPrintIntent.putExtra("file-list", filesToSend.toArray(new String[fileUris.size()]));

        Uri printerUri = unifiedIntent.getParcelableExtra("org.ralvino.intent.extra.PRINTER");
        wPrintIntent.putExtra("printer-address", printerUri.getPath());
        wPrintIntent.putExtra("print-job-handle", unifiedIntent.getStringExtra("print-job-handle"));
        wPrintIntent.putExtra("refresh-capabilities", true);

        // One packed bit field; every decoder below (media type, input bin, size, quality, duplex,
        // color) and the borderless mask read this same int.
        int printAttributes = unifiedIntent.getExtras().getInt("org.ralvino.intent.extra.ATTRIBUTES");

        // pages to print
        String pages = unifiedIntent.getStringExtra("org.ralvino.intent.extra.PAGES");
        // The ALL value is sent as an empty page-range rather than its own text; any other string
        // is passed on unchanged.
        if (!pages.equals(PageRange.ALL.toString())) {
            wPrintIntent.putExtra("page-range", pages);
        } else {
            wPrintIntent.putExtra("page-range", "");
        }
        // number of copies
        wPrintIntent.putExtra("copies", unifiedIntent.getIntExtra("org.ralvino.intent.extra.COPIES", 1));

        boolean isImageFile = FileUtils.isImageFile(sampleFile.getPath());

        // Images override the type set above: two or more images become "image/hpimage" whatever
        // their format, a single JPEG keeps the JPEG type, and any other single image is sent as
        // PNG. For example, two JPEG photos give "image/hpimage".
        if (isImageFile) {
            if (filesToSend.size() > 1) {
                wPrintIntent.setType("image/hpimage");
            }
            else if (FileUtils.isOfType(sampleFile.getPath(), MimeType.JPEG)) {
                wPrintIntent.setType(MimeType.JPEG.getType());
            }
            else {
                wPrintIntent.setType(MimeType.PNG.getType());
            }
        }

        // Default source; configurePhotoPrint can replace it later, because a second putExtra with
        // the same key overwrites the first.
        wPrintIntent.putExtra("media-source", "auto");

        // media types
        MediaType mediaType = MediaType.fromInt(printAttributes);
        wPrintIntent.putExtra("media-type", mediaType.wprintValue);
        // photo media types also require media source info

        // only the photo tray is distinguished, everything else goes to "auto"
        InputBinName inputBin = InputBinName.fromInt(printAttributes);
        // Used only when a photo size is chosen and the media type is not plain.
        String mediaSource = (inputBin == InputBinName.PHOTO_TRAY ? "photo" : "auto");

        // media size
        String wPrintMediaSize = null;

        // Only the first decoded size counts. 3.5x5, 5x7 and 4x6 are handled as photo sizes, A4,
        // letter and legal as document sizes; any other size sends no media-size-name and none of
        // the category or fit extras.
        MediaSize mediaSize = MediaSize.getMediaSizes(printAttributes).get(0);
        switch (mediaSize) {
            case SIZE_3x5:
            // Both 3x5 constants map to the 3.5x5 inch media name.
            case SIZE_3x5_CLOUD:
                wPrintMediaSize = "oe_l_3.5x5in";
                configurePhotoPrint(wPrintIntent, unifiedIntent,
                        printAttributes, mediaType, mediaSource);
                break;
            case SIZE_5x7:
                wPrintMediaSize = "na_5x7_5x7in";
                configurePhotoPrint(wPrintIntent, unifiedIntent,
                        printAttributes, mediaType, mediaSource);
                break;
            case SIZE_4x6:
                wPrintMediaSize = "na_index-4x6_4x6in";
                configurePhotoPrint(wPrintIntent, unifiedIntent,
                        printAttributes, mediaType, mediaSource);
                break;
            case A4:
                wPrintMediaSize = "iso_a4_210x297mm";
                setFillAndFitToPageForDocumentMediaSize(wPrintIntent, isImageFile, printAttributes);
                break;
            case LETTER:
                wPrintMediaSize = "na_letter_8.5x11in";
                setFillAndFitToPageForDocumentMediaSize(wPrintIntent, isImageFile, printAttributes);
                break;
            case LEGAL:
                wPrintMediaSize = "na_legal_8.5x14in";
                setFillAndFitToPageForDocumentMediaSize(wPrintIntent, isImageFile, printAttributes);
                break;
            default:
                break;
        }
        if (wPrintMediaSize != null) {
            wPrintIntent.putExtra("media-size-name", wPrintMediaSize);
        }

        // print quality
        PrintQualityMode printQuality = PrintQualityMode.getPrintQualities(printAttributes).get(0);
        wPrintIntent.putExtra("print-quality", printQuality.wprintValue);

        // orientation
        String orientation = null;
        // Decided by the request's MIME type, not the files': only the two web types get a fixed
        // landscape or portrait value, everything else asks for "auto".
        if (unifiedIntent.getType().equals(MimeType.EPRINT_WEB_LANDSCAPE.getType()) ||
                unifiedIntent.getType().equals(MimeType.EPRINT_WEB_PORTRAIT.getType())) {
            orientation =
                    unifiedIntent.getType().equals(MimeType.EPRINT_WEB_LANDSCAPE.getType()) ?
                            OrientationType.LANDSCAPE.wprintValue : OrientationType.PORTRAIT.wprintValue;
        } else {
            orientation = "auto";
        }
        wPrintIntent.putExtra("orientation-requested", orientation);

        // duplex
        DuplexMode duplex = DuplexMode.getDuplexModes(printAttributes).get(0);
        // One-sided is never sent; the "sides" extra appears only for other duplex values.
        if (duplex != null && !duplex.wprintValue.equals("one-sided")) {
            wPrintIntent.putExtra("sides", duplex.wprintValue);
        }

        // color modes
        ColorMode color = ColorMode.getColorModes(printAttributes).get(0);
        wPrintIntent.putExtra("print-color-mode", color.wprintValue);

        // DEBUG
        Log.d(WPrintUtils.class.getName(), "Unified/wprint intent data: " + wPrintIntent.getExtras());

        return wPrintIntent;
    }

    /**
     * For document sizes, a non-image is a "Doc" and an image a "Photo" with full-bleed when the
     * borderless bit is set. fit-to-page is set in both cases, even together with full-bleed; e.g.
     * a PNG on A4 with attributes 0x80000 gets Photo, full-bleed "on" and fit-to-page true.
     */
    private static void setFillAndFitToPageForDocumentMediaSize(Intent wPrintIntent,
                                                                boolean isImage, int printAttributes) {
        if (!isImage) {
            wPrintIntent.putExtra("print-document-category", "Doc");
        } else {
            wPrintIntent.putExtra("print-document-category", "Photo");
            // borderless bit
            if ((printAttributes & 0x80000) == 524288) {
                wPrintIntent.putExtra("full-bleed", "on");
            }
        }
        wPrintIntent.putExtra("fit-to-page", true);
    }

    /**
     * Photo sizes are always "Photo". Borderless gives full-bleed plus fill-page, otherwise
     * fit-to-page; the two fill modes are never both set here.
     */
    private static void configurePhotoPrint(Intent wPrintIntent, Intent unifiedIntent,
                                            int printAttributes, MediaType mediaType, String mediaSource) {
        wPrintIntent.putExtra("print-document-category", "Photo");
        // borderless bit
        if ((printAttributes & 0x80000) == 524288) {
            wPrintIntent.putExtra("full-bleed", "on");
            wPrintIntent.putExtra("fill-page", true);
        } else {
            wPrintIntent.putExtra("fit-to-page", true);
        }
        // For plain media the "auto" source set earlier stays; other media types get "photo" or
        // "auto" from the input bin.
        if (mediaType != MediaType.PLAIN) {
            wPrintIntent.putExtra("media-source", mediaSource);
        }
    }

    /**
     * Convert status descriptor passed by wPrint.
     *
     * @param extras Bundle intent with extras
     * @return Status constant defined in PrinterStatus class ({@link PrinterStatus})
     */
    public static PrinterStatus convertPrinterStatus(Bundle extras) {
        // Stays OFFLINE when the state string is null or unrecognized.
        PrinterStatus status = PrinterStatus.OFFLINE;

        String state = extras.getString("printer-status");

        boolean isOffline = false;
        // Built only for logging: non-empty entries joined with ';', e.g. {"jam",
        // "device-offline"} gives "[jam;device-offline;]". Null and empty entries are skipped.
        String blockedReasons = "[";
        String[] blockedInfos = extras.getStringArray("print-job-blocked-info");
        if (blockedInfos != null) {
            for (String blockedInfo : blockedInfos) {
                if (blockedInfo != null && blockedInfo.length() > 0) {
                    blockedReasons += blockedInfo + ";";
                    if ("device-offline".equals(blockedInfo)) {
                        isOffline = true;
                    }
                }
            }
        }
        blockedReasons += "]";

        Log.d(TAG, "Converting printer status from: "
                + state + " => " + blockedReasons);

        // idle maps to ONLINE, running and unknown to BUSY, and blocked to BUSY unless
        // "device-offline" is among the reasons, which gives OFFLINE.
        if ("print-state-idle".equals(state)) {
            status = PrinterStatus.ONLINE;
        } else if ("print-state-running".equals(state)) {
            status = PrinterStatus.BUSY;
        } else if ("print-state-unknown".equals(state)) {
            status = PrinterStatus.BUSY;
        } else if ("print-state-blocked".equals(state)) {
            if (!isOffline) {
                status = PrinterStatus.BUSY;
            } else {
                status = PrinterStatus.OFFLINE;
            }
        }

        Log.d(TAG,
                "Converting printer status to: " + status + "[" + state + " => " + blockedReasons + "]");
        return status;
    }

    /**
     * Returns null when the key is absent; a value of another type makes the cast throw
     * ClassCastException.
     */
    public static String[] getStringArrayExtra(Bundle extras, String key) {
        if (extras.containsKey(key)) {
            return (String[]) extras.get(key);
        }

        return null;
    }

    /**
     * Any stored type is turned into text with String.valueOf, so a key present with a null value
     * yields the string "null", while an absent key yields null.
     */
    public static String getStringExtra(Bundle extras, String key) {
        if (extras.containsKey(key)) {
            return String.valueOf(extras.get(key));
        }

        return null;
    }

    /**
     * Gives -1 when the key is absent and, by Bundle.getInt's default, when the stored value is
     * not an int.
     */
    public static int getIntegerExtra(Bundle extras, String key) {
        if (extras.containsKey(key)) {
            return extras.getInt(key, -1);
        }

        return -1;
    }

    /**
     * False both when the key is absent and when the value is not a boolean.
     */
    public static boolean getBooleanExtra(Bundle extras, String key) {
        if (extras.containsKey(key)) {
            return extras.getBoolean(key, false);
        }

        return false;
    }

    /**
     * Get resource id for error message corresponding to printer blocked state.
     *
     * @param infos Statuses extracted from wPrint intent extras
     * @return Resource string id corresponding to message
     */
    public static int errorMessageToAssetString(String[] infos) {
        // Stays -1 for an empty array or when no reason matches.
        int toast = -1;
        // lower value means higher priority; a match only replaces a less important one
        int states = 10;
        String stateStr = "no matches";
        // Order in the array does not matter, only priority: {"marker-ink-empty", "jam"} first
        // sets level 5 for ink, then jam lowers it to 2, giving the jammed message. Toner is the
        // lowest priority and stores level 7.
        for (String info : infos) {
            Log.d(TAG, "wPrint additional blocked info: " + info);

            if (states > 0 && info.equals("cover-open")) {
                states = 0;
                toast = R.string.cPrintJobErrorPrinterDoorOpened;
                stateStr = "BLOCKED_REASON__DOOR_OPEN";
            }

            if (states > 1
                    && info.equals("service-request")) {
                states = 1;
                toast = R.string.cPrintJobErrorServiceRequest;
                stateStr = "BLOCKED_REASON__SERVICE_REQUEST";
            }

            if (states > 2 && info.equals("jam")) {
                states = 2;
                toast = R.string.cPrintJobErrorPrinterJammed;
                stateStr = "BLOCKED_REASON__JAMMED";
            }

            if (states > 3
                    && info.equals("device-offline")) {
                states = 3;
                toast = R.string.cPrintJobErrorPrinterOffline;
                stateStr = "BLOCKED_REASON__OFFLINE";
            }

            if (states > 4
                    && info.equals("input-media-supply-empty")) {
                states = 4;
                toast = R.string.cPrintJobErrorOutOfPaper;
                stateStr = "BLOCKED_REASON__OUT_OF_PAPER";
            }

            if (states > 5
                    && info.equals("marker-ink-empty")) {
                states = 5;
                toast = R.string.cPrintJobErrorPrinterOutOfInk;
                stateStr = "BLOCKED_REASON__OUT_OF_INK";
            }

            if (states > 6
                    && info.equals("marker-toner-empty")) {
                states = 7;
                toast = R.string.cPrintJobErrorPrinterOutOfToner;
                stateStr = "BLOCKED_REASON__OUT_OF_TONER";
            }
        }
        Log.d(TAG, "Blocked reason: [" + states + "] " + stateStr);
        return toast;
    }

    /**
     * Returns true when the blocked-info array is absent or empty, or when every entry is
     * "device-busy" or "unknown"; the first other reason returns false.
     */
    public static boolean canIgnoreBlockedStaus(Bundle extras) {

        String[] infos = WPrintUtils.getStringArrayExtra(extras,
                "print-job-blocked-info");
        if (infos == null) {
            Log.d(TAG, "Invalid blocked reason");
            return true;
        }

        for (String info : infos) {
            Log.d(TAG, "Checking blocked reason: " + info);
            if (!info.equals("device-busy")
                    && !info.equals("unknown")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Unlike errorMessageToAssetString, the first entry in array order that matches a known reason
     * wins: {"device-offline", "jam"} gives OFFLINE here but the jammed message there.
     * "service-request" and unknown reasons leave the result null.
     */
    public static PrintJobStatus errorMessageToPrintJobStatus(String[] infos) {

        PrintJobStatus status = null;
        for (String info : infos) {
            Log.d(TAG, "wPrint additional blocked info: " + info);

            if (info.equals("input-media-supply-empty")) {
                status = PrintJobStatus.FAILED_BLOCKED_REASON__OUT_OF_PAPER;
                break;
            }

            if (info.equals("device-offline")) {
                status = PrintJobStatus.FAILED_BLOCKED_REASON__OFFLINE;
                break;
            }

            if (info.equals("marker-ink-empty")) {
                status = PrintJobStatus.FAILED_BLOCKED_REASON__OUT_OF_INK;
                break;
            }

            if (info.equals("marker-toner-empty")) {
                status = PrintJobStatus.FAILED_BLOCKED_REASON__OUT_OF_TONER;
                break;
            }

            if (info.equals("jam")) {
                status = PrintJobStatus.FAILED_BLOCKED_REASON__JAMMED;
                break;
            }

            if (info.equals("cover-open")) {
                status = PrintJobStatus.FAILED_BLOCKED_REASON__DOOR_OPEN;
                break;
            }
        }
        return status;
    }

    /**
     * Two groups of int codes, IPP mode choices 0 to 2 and job lifecycle states 0 to 3; their
     * values overlap, so which group a number belongs to depends on where it is used.
     */
    public final class CommonConstants {

        public static final int IPP_USE_WPRINT_DEFAULTS_NO_SEND = 0;
        public static final int IPP_LEGACY_OVER_IPP_FALSE = 1;
        public static final int IPP_OVER_LEGACY_TRUE = 2;

        public static final int JOBSTARTED = 0;
        public static final int JOBRUNNING = 1;
        public static final int JOBCANCELED = 2;
        public static final int JOBCOMPLETED = 3;

    }

}
