/*
 * Reports analytics for one successfully printed job, described by an Intent's extras and MIME
 * type. trackJobSuccessAnalytics starts the analytics service with activation, printer and
 * print-path dimensions and a success page view. It then calls trackAnalyticsEvents, which stores
 * the printer category in mCategory before trackGeneralEvents uses it. trackGeneralEvents builds
 * one AnalyticsTransaction whose items estimate cost from page counts, copies and a per-page price
 * chosen by colour mode; image jobs also send per-image resolution and size events. Non-PPL jobs
 * then get paper, duplex, quality and media events plus whether the printed attributes differ from
 * a recomputed setup, while PPL jobs get fixed plain-paper and single-copy events.
 */
package com.hp.android.print.job;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UriUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.android.services.analytics.AnalyticsTransaction;
import com.hp.android.services.analytics.AnalyticsTransactionItem;
import com.hp.eprint.printer.data.ColorMode;
import com.hp.eprint.printer.data.DuplexMode;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.MediaType;
import com.hp.eprint.printer.data.PrintQualityMode;
import com.hp.eprint.utils.UriException;
import com.hp.eprint.utils.Util;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tracks analytics information related to a single successfully printed job.
 * A generic Intent is passed to the constructor with the entire printing job metadata.
 */
public class PrintServiceAnalyticsTracker {

    private final String TAG = PrintServiceAnalyticsTracker.class.getName();

    private final Intent mIntent;

    /**
     * Printer category from the intent, set by trackAnalyticsEvents; null until then or when the
     * extra is absent.
     */
    private String mCategory;

    /* Costs per page */
    private static final double PRICE_PAGE_BLACK_AND_WHITE = 0.015d;
    /**
     * Per-page prices used for item prices and revenue; the colour price applies when the colour
     * mode maps to COLOR, and to every PPL image or web job.
     */
    private static final double PRICE_PAGE_COLOR = 0.10d;

    /**
     * Keeps the job intent by reference; no analytics are sent until trackJobSuccessAnalytics
     * runs.
     */
    public PrintServiceAnalyticsTracker(Intent intent, String prefLanguageCode) {
        super();
        this.mIntent = intent;
    }

    /**
     * Tracks the success of the job:
     * - Tracks the page
     * - Tracks the content type of the print job
     * - Tracks the settings used
     * - Tracks the printer
     */
    public void trackJobSuccessAnalytics() {
        // Each analytics request is an Intent handed to startService on the application context,
        // so these calls only start the requests, in the order written here.
        Context context = EprintApplication.getAppContext();
        Intent intentAux = AnalyticsAPI.getDimensionIntentActivation();
        context.startService(intentAux);

        intentAux = AnalyticsAPI.getDimensionIntentPrinter(mIntent);
        context.startService(intentAux);

        intentAux = AnalyticsAPI.getDimensionIntentPrintPath(mIntent);
        context.startService(intentAux);

        // Go through success printing page
        intentAux = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINTING_SUCCESS);
        context.startService(intentAux);

        trackAnalyticsEvents();

    }

    private void trackAnalyticsEvents() {
        // The category must be read before trackGeneralEvents, which dereferences mCategory for
        // image and web jobs. A missing category there is treated as a non-PPL job.
        mCategory = mIntent.getStringExtra("org.ralvino.intent.extra.PRINTER_CATEGORY");
        trackGeneralEvents();

        if (!"com.hpeprint.intent.category.PPL".equals(mCategory)) {
            // For PPL only general activation and printing events will be tracked
            // Otherwise all settings tracking will be done
            trackPrintSettingsEvents();
        } else {
            // Send category printing action plain paper type label one
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackEvent(
                    AnalyticsAPI.EventCategoryName.PRINTING.getValue(),
                    AnalyticsAPI.EventActionName.PAPER_TYPE.getValue(),
                    AnalyticsAPI.EventLabelName.PLAIN.getValue());
            EprintApplication.getAppContext().startService(trackIntent);
            // Send category printing action document label copies with a single copy
            trackIntent = AnalyticsAPI.getNewAnalyticsTrackEvent(
                    AnalyticsAPI.EventCategoryName.PRINTING.getValue(),
                    AnalyticsAPI.EventActionName.DOCUMENT.getValue(),
                    AnalyticsAPI.EventLabelName.COPIES.getValue(), 1);
            EprintApplication.getAppContext().startService(trackIntent);
        }
    }

    private void trackGeneralEvents() {
        /* An intent is composed of everything needed to print */
        Bundle bundle = mIntent.getExtras();
        /* Printer Model */
        String printerModel = bundle.getString("org.ralvino.intent.extra.PRINTER_MODEL");
        /* One transaction for the whole print job */
        AnalyticsTransaction trackTransaction = new AnalyticsTransaction();

        // Packed job attributes; Bundle.getInt yields 0 when the extra is absent, and that 0 is
        // still decoded into a colour mode below.
        int jobAttributes = bundle.getInt("org.ralvino.intent.extra.ATTRIBUTES");

        int totalPages = 0;
        double price = 0.0d;
        double total = 0.0d;

        /* Items that belong to the transaction */
        List<AnalyticsTransactionItem> listTranstactionItem = new ArrayList<AnalyticsTransactionItem>();
        /* Color mode */
        String colorModeString = getJobColorModeString(jobAttributes);
        // Only the exact string COLOR selects the colour price; GRAYSCALE and BLACK ONLY both cost
        // 0.015 per page.
        if (colorModeString.equals("COLOR")) {
            /* Color page costs price */
            price = PRICE_PAGE_COLOR;
        }
        else {
            /* Black and White page costs price */
            price = PRICE_PAGE_BLACK_AND_WHITE;
        }
        /* Copies + default value */
        int defaultCopies = bundle.getInt("org.ralvino.intent.extra.COPIES");
        // An absent or zero COPIES extra reads as 0 and is counted as one copy, so every page
        // contributes at least once to quantities and revenue.
        if (defaultCopies == 0) {
            defaultCopies = 1;
        }

        String type = mIntent.getType();
        // A null or empty MIME type becomes an empty string, so the startsWith checks fall through
        // to the document branch instead of throwing.
        type = TextUtils.isEmpty(type) ? "" : type;
        if (type.startsWith("image") || type.startsWith("ePrintWebContent")) {
            // The image and web branches use listData without a null check, so these job types
            // need the DATA_ARRAY extra.
            ArrayList<Uri> listData = mIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");

            // -1 means no dimensions have been read; the resolution label falls back to "null"
            // while either value is still -1.
            int imageWidth = -1;
            int imageHeight = -1;
            BitmapFactory.Options imageOptions = null;

            /* PPL jobs are always charged at the color price */
            if ("com.hpeprint.intent.category.PPL".equals(mCategory)) {
                price = PRICE_PAGE_COLOR;
            }

            if (type.startsWith("ePrintWebContent")) {
                Log.d(TAG, "Number of HTML pages: " + String.valueOf(listData.size()));
                // Each data URI counts as one HTML page: 3 URIs with 2 copies at the colour price
                // give one html item of quantity 6 and add 3 × 0.10 × 2 = 0.60 to total.
                AnalyticsTransactionItem item = new AnalyticsTransactionItem(trackTransaction,
                        printerModel, price, listData.size() * defaultCopies, "html",
                        colorModeString);
                total += listData.size() * price * defaultCopies;
                listTranstactionItem.add(item);
            }
            else {
                /* Copies per image extension */
                Map<String, Integer> datafileTypesMap = new HashMap<String, Integer>();

                // For each image: take its lowercased extension, read its bounds, add its copies
                // to that extension's count, then send a resolution event and a size event.
                for (Uri uriImage : listData) {

                    String extensionImage;
                    try {
                        extensionImage = UriUtils.extractFileExtension(uriImage);
                        extensionImage = extensionImage.toLowerCase(Locale.US);
                    } catch (UriException e) {
                        // Fall back to a generic image extension
                        extensionImage = "image";
                    }

                    try {
                        // decodeImageBounds supplies outWidth and outHeight; a missing file is
                        // only logged, and the image is still counted.
                        imageOptions = Util.decodeImageBounds(uriImage, EprintApplication
                                .getAppContext().getContentResolver());
                    } catch (FileNotFoundException ex) {
                        Log.e(TAG, "Error tracking analytics event: ", ex);
                    }

                    Log.d(TAG, "IMAGE EXTENSION" + extensionImage);
                    // Tally example: with 2 copies, two .jpg images and one .png give jpg=4 and
                    // png=2.
                    if (!datafileTypesMap.containsKey(extensionImage)) {
                        /* First image with this extension */
                        datafileTypesMap.put(extensionImage, defaultCopies * 1);
                    }
                    else {
                        /* Add the copies of this image to the previous value */
                        int numberImages = datafileTypesMap.get(extensionImage);
                        datafileTypesMap.put(extensionImage, numberImages + defaultCopies * 1);
                    }
                    // Get the image options and set them into the analytics
                    if (imageOptions != null) {
                        imageWidth = imageOptions.outWidth;
                        imageHeight = imageOptions.outHeight;
                    }

                    Intent intentAux = null;
                    // The label puts height before width, e.g. 1080x1920 for an image 1920 wide
                    // and 1080 high; the event value is the copy count.
                    if (imageWidth != -1 && imageHeight != -1) {
                        intentAux = AnalyticsAPI.getNewAnalyticsTrackEvent(
                                AnalyticsAPI.EventCategoryName.PRINTING.getValue(),
                                AnalyticsAPI.EventActionName.PHOTO_RESOLUTION.getValue(),
                                String.valueOf(imageHeight) + "x" + String.valueOf(imageWidth),
                                defaultCopies * 1);
                    } else {
                        intentAux = AnalyticsAPI.getNewAnalyticsTrackEvent(
                                AnalyticsAPI.EventCategoryName.PRINTING.getValue(),
                                AnalyticsAPI.EventActionName.PHOTO_RESOLUTION.getValue(), "null",
                                defaultCopies * 1);
                    }
                    EprintApplication.getAppContext().startService(intentAux);

                    // Tracks the image with the Metadata array
                    ArrayList<Bundle> mapList = mIntent
                            .getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
                    long sizeBytes = 0;
                    // Each metadata entry overwrites sizeBytes, so the PHOTO_SIZE label is the
                    // last entry's size, or 0 when that entry has no size or the list is absent or
                    // empty; the same label is sent for every image.
                    for (Bundle metaFile : mapList != null ? mapList : new ArrayList<Bundle>()) {
                        if (metaFile.containsKey("com.hpeprint.intent.extra.FILE_METADATA_SIZE")) {
                            sizeBytes = metaFile.getLong("com.hpeprint.intent.extra.FILE_METADATA_SIZE");
                        }
                        else {
                            sizeBytes = 0;
                        }
                    }

                    intentAux = AnalyticsAPI.getNewAnalyticsTrackEvent(
                            AnalyticsAPI.EventCategoryName.PRINTING.getValue(),
                            AnalyticsAPI.EventActionName.PHOTO_SIZE.getValue(),
                            String.valueOf(sizeBytes));
                    EprintApplication.getAppContext().startService(intentAux);
                }

                // One transaction item per extension: at 0.015 with jpg=4 and png=2, the items add
                // 0.06 and 0.03, so total is 0.09.
                for (Map.Entry<String, Integer> entry : datafileTypesMap.entrySet()) {
                    String fileType = entry.getKey();
                    Integer totalCopies = entry.getValue();
                    AnalyticsTransactionItem item = new AnalyticsTransactionItem(trackTransaction,
                            printerModel, price, totalCopies, fileType, colorModeString);
                    total += totalCopies * price;
                    listTranstactionItem.add(item);
                }
            }
        }
        else {
            // The meta-info is got from the file metadata list of the intent
            ArrayList<Bundle> metadataMapList = mIntent
                    .getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
            // Without a metadata list no document items are added, and the transaction is sent
            // with no items and zero revenue.
            if (metadataMapList != null) {
                Log.e(TAG, "bundle meta " + metadataMapList.size());
                for (Bundle meta : metadataMapList) {
                    String fileName = "";
                    Log.e(TAG,
                            "bundle meta name: " + meta.getString("com.hpeprint.intent.extra.FILE_METADATA_NAME"));
                    // A file without a page count is charged as one page.
                    if (meta.containsKey("com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES")) {
                        totalPages = meta.getInt("com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES");
                    }
                    else {
                        totalPages = 1;
                    }

                    if (meta.containsKey("com.hpeprint.intent.extra.FILE_METADATA_NAME")) {
                        fileName = meta.getString("com.hpeprint.intent.extra.FILE_METADATA_NAME");
                    }
                    else {
                        fileName = "";
                    }
                    // The item type is the lowercased extension of the metadata file name; a
                    // missing name is passed as an empty string.
                    String fileTypeMetaData = FileUtils.extractFileExtension(fileName);
                    fileTypeMetaData = fileTypeMetaData.toLowerCase(Locale.US);
                    Log.d(TAG, "FILE EXTENSION" + fileTypeMetaData);
                    AnalyticsTransactionItem item = new AnalyticsTransactionItem(trackTransaction,
                            printerModel, price, totalPages * defaultCopies, fileTypeMetaData,
                            colorModeString);
                    Log.i(TAG, "DOCUMENT PAGE COUNT:" + String.valueOf(totalPages));
                    Log.i(TAG, "DOCUMENT EXTRA COPIES:" + String.valueOf(defaultCopies));
                    // For example, 5 pages and 2 copies at 0.015 add 0.15 to total; totalPages is
                    // set again for each file.
                    total += totalPages * defaultCopies * price;
                    listTranstactionItem.add(item);
                }
            }
        }

        // Revenue is the summed item cost; the list is copied into an array because the
        // transaction request takes its items as an array.
        trackTransaction.setRevenue(total);
        AnalyticsTransactionItem[] array = new AnalyticsTransactionItem[listTranstactionItem
                .size()];
        array = listTranstactionItem.toArray(array);

        // Tracks the transaction of the print job
        Intent intentAux = AnalyticsAPI.getNewAnalyticsTrackTransaction(trackTransaction, array);
        EprintApplication.getAppContext().startService(intentAux);

    }

    private void trackPrintSettingsEvents() {
        /* An intent is composed of everything needed to print */
        Bundle bundle = mIntent.getExtras();
        // Without the attributes extra no settings events are sent, although trackGeneralEvents
        // has already decoded the colour mode from 0.
        if (!bundle.containsKey("org.ralvino.intent.extra.ATTRIBUTES")) {
            Log.e(TAG, "Not logging analytics - bundle without extra_attributes");
        }
        else {
            int jobAttributes = bundle.getInt("org.ralvino.intent.extra.ATTRIBUTES");
            // Paper size, duplex, quality and media type are all decoded from the same packed
            // jobAttributes value and sent as separate PRINTING events.
            Intent intentAux = AnalyticsAPI.getNewAnalyticsTrackEvent(
                    AnalyticsAPI.EventCategoryName.PRINTING.getValue(),
                    AnalyticsAPI.EventActionName.PAPER_SIZE.getValue(),
                    MediaSize.getAnalyticsMediaSize(jobAttributes));
            EprintApplication.getAppContext().startService(intentAux);

            intentAux = AnalyticsAPI.getNewAnalyticsTrackEvent(
                    AnalyticsAPI.EventCategoryName.PRINTING.getValue(),
                    AnalyticsAPI.EventActionName.TWO_SIDED.getValue(),
                    DuplexMode.fromInt(jobAttributes).toString());
            EprintApplication.getAppContext().startService(intentAux);

            intentAux = AnalyticsAPI.getNewAnalyticsTrackEvent(
                    AnalyticsAPI.EventCategoryName.PRINTING.getValue(),
                    AnalyticsAPI.EventActionName.QUALITY.getValue(),
                    PrintQualityMode.fromInt(jobAttributes).toString());
            EprintApplication.getAppContext().startService(intentAux);

            intentAux = AnalyticsAPI.getNewAnalyticsTrackEvent(
                    AnalyticsAPI.EventCategoryName.PRINTING.getValue(),
                    AnalyticsAPI.EventActionName.PAPER_TYPE.getValue(),
                    MediaType.fromInt(jobAttributes).toString());
            EprintApplication.getAppContext().startService(intentAux);

            // Recompute the intelligent job setup without the job attributes
            // and compare it with the attributes the job was printed with

            Intent auxIntent = new Intent(mIntent);
            // The Intent copy constructor copies the extras, so removing ATTRIBUTES here leaves
            // mIntent untouched; whatever setup stores in the copy is read back, or 0 if it stores
            // none.
            auxIntent.removeExtra("org.ralvino.intent.extra.ATTRIBUTES");
            IntelligentJobSetup.setup(auxIntent, false);
            int auxJobAttributes = auxIntent.getExtras().getInt("org.ralvino.intent.extra.ATTRIBUTES");

            // YES means the printed attributes differ from the recomputed ones; NO means they
            // match.
            if (jobAttributes != auxJobAttributes) {

                intentAux = AnalyticsAPI.getNewAnalyticsTrackEvent(
                        AnalyticsAPI.EventCategoryName.PRINTING.getValue(),
                        AnalyticsAPI.EventActionName.SETTINGS_APPLIED.getValue(), "YES");
                EprintApplication.getAppContext().startService(intentAux);
            }
            else {
                intentAux = AnalyticsAPI.getNewAnalyticsTrackEvent(
                        AnalyticsAPI.EventCategoryName.PRINTING.getValue(),
                        AnalyticsAPI.EventActionName.SETTINGS_APPLIED.getValue(), "NO");
                EprintApplication.getAppContext().startService(intentAux);
            }
        }
    }

    private String getJobColorModeString(int attributes) {

        // Maps the colour bits to the three labels used as item variants: COLOR and GREY_CMY get
        // their own labels, and every other mode becomes BLACK ONLY.
        ColorMode colorMode = ColorMode.fromInt(attributes);
        return colorMode == ColorMode.COLOR ? "COLOR" : colorMode == ColorMode.GREY_CMY ? "GRAYSCALE" : "BLACK ONLY";
    }
}
