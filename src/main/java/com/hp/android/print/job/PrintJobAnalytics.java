/*
 * Reports a finished print job to analytics, where each event is an Intent built by
 * AnalyticsIntents and started as a service through the application context. The constructor reads
 * copies, color mode, printer model, category and session from the job intent and fixes a per-page
 * cost. sendAnalytics sends fixed activation, printer and success-page events, then calls
 * trackJobDetails. That step records a transaction whose items depend on the job type, an optional
 * cloud-source event, and then either per-setting events or a fixed pair for PPL-category
 * printers.
 */
package com.hp.android.print.job;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.pendingactions.PendingActions;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsTransaction;
import com.hp.android.services.analytics.AnalyticsTransactionItem;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.utils.AndroidUtils;
import com.hp.eprint.utils.ImageException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PrintJobAnalytics {
    /**
     * Per-page cost passed to each transaction item: COLOR uses the higher value, and every other
     * color mode uses the lower one.
     */
    private static final double MONO_PAGE_COST = 0.015;
    private static final double COLOR_PAGE_COST = 0.1;
    private final String TAG = PrintJobAnalytics.class.getName();
    private final int copies;
    private final Intent intent;
    private final String printerModel;
    private final ColorMode colorMode;
    /**
     * Supplies the print source for item descriptions and the settings-applied flag.
     */
    private PendingActions session;
    private String printerCategory;
    private double costPerPage;


    public PrintJobAnalytics(final Intent intent) {
        this.intent = intent;
        // Extras and the ATTRIBUTES settings must be present, because getCopies and getColorMode
        // are called on them directly.
        this.session = (PendingActions) intent.getExtras().getSerializable("org.ralvino.intent.extra.APP_SESSION");
        this.printerCategory = this.intent.getStringExtra("org.ralvino.intent.extra.PRINTER_CATEGORY");
        final Bundle extras = intent.getExtras();
        this.printerModel = extras.getString("org.ralvino.intent.extra.PRINTER_MODEL");
        PrintJobSettings settings = (PrintJobSettings) intent.getExtras().getSerializable("org.ralvino.intent.extra.ATTRIBUTES");
        this.copies = settings.getCopies();
        this.colorMode = settings.getColorMode();
        this.costPerPage = colorMode == ColorMode.COLOR ? COLOR_PAGE_COST : MONO_PAGE_COST;
    }

    /**
     * Counts items by MIME type: all-images jobs count the data URIs, web jobs use
     * IntentUtils.getDataCount, and anything else uses the total page count.
     */
    private int countItems(final Intent intent) {
        final ArrayList<Uri> urisList;
        urisList = this.intent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        if (intent.getType().equals(FileType.ALL_IMAGES.toString())) {
            return urisList.size();
        } else if (intent.getType().equals(FileType.EPRINT_WEB_LANDSCAPE.toString()) || intent.getType().equals(FileType.EPRINT_WEB_PORTRAIT.toString())) {
            return IntentUtils.getDataCount(intent);
        } else {
            return IntentUtils.getTotalPages(intent);
        }

    }

    /**
     * Returns an empty string when the session has no print source; otherwise the job category's
     * label for the color or mono variant.
     */
    private String getSessionDescription(PendingActions session) {
        JobCategory jobCategory = session.getPrintSource();
        String sd = "";
        if (jobCategory != null) {
            sd = jobCategory.getColorLabel(colorMode == ColorMode.COLOR);
        }
        return sd;
    }

    /**
     * Adds one item per data URI with quantity equal to copies, since each image prints once per
     * copy; resolution and size events are sent as a side effect for every image.
     */
    private List<AnalyticsTransactionItem> buildImageItems(AnalyticsTransaction transaction) {

        List<AnalyticsTransactionItem> imgItems = new ArrayList<>();
        for (Uri iUri : this.intent.<Uri>getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY")) {

            trackResolution(iUri);

            // Fallback extension used when PrintUriUtils cannot read the file type.
            String extension = "image";
            try {
                extension = PrintUriUtils.getFileType(iUri).toLowerCase(Locale.US);
            } catch (ImageException ignored) {
            }

            imgItems.add(new AnalyticsTransactionItem(transaction, this.printerModel, this.costPerPage, this.copies, extension, getSessionDescription(this.session)));
        }
        return imgItems;
    }

    private void trackResolution(Uri uri) {
        BitmapFactory.Options decodeBounds = null;
        try {
            decodeBounds = AndroidUtils.decodeBounds(uri, EprintApplication.getAppContext().getContentResolver());
        } catch (FileNotFoundException e) {
            Logger.warning(TAG, "Error tracking analytics event: ", e);
        }

        // -1 marks unknown bounds, which becomes the value "null" in the resolution event.
        int height = -1;
        int width = -1;
        if (decodeBounds != null) {
            width = decodeBounds.outWidth;
            height = decodeBounds.outHeight;
        }
        Intent resolutionIntent;
        if (width != -1 && height != -1) {
            // The value puts height first, so a 4000 wide by 3000 tall image is sent as 3000x4000.
            resolutionIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.PRINTING.getLabel(), AnalyticsIntents.AnalyticsLabel.PHOTO_RESOLUTION.getLabel(), String.valueOf(height) + "x" + String.valueOf(width), this.copies);
        } else {
            resolutionIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.PRINTING.getLabel(), AnalyticsIntents.AnalyticsLabel.PHOTO_RESOLUTION.getLabel(), "null", this.copies);
        }
        EprintApplication.getAppContext().startService(resolutionIntent);

        long fSize = 0;
        // The size comes from FILE_METADATA_SIZE entries of the metadata bundles, with 0 where the
        // key is missing.
        for (Bundle metaData : this.intent.<Bundle>getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY")) {
            fSize = metaData.containsKey("com.hpeprint.intent.extra.FILE_METADATA_SIZE") ? metaData.getLong("com.hpeprint.intent.extra.FILE_METADATA_SIZE") : 0;
        }
        Intent sizeIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.PRINTING.getLabel(), AnalyticsIntents.AnalyticsLabel.PHOTO_SIZE.getLabel(), String.valueOf(fSize));
        EprintApplication.getAppContext().startService(sizeIntent);
    }

    private List<AnalyticsTransactionItem> buildMetadataItems(AnalyticsTransaction transaction) {
        List<AnalyticsTransactionItem> fItems = new ArrayList<>();
        for (Bundle metaData : this.intent.<Bundle>getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY")) {
            // Quantity is pages times copies, and a missing page count means 1 page. So a 3-page
            // file at 2 copies gives 6, and a file without a page count at 2 copies gives 2. A
            // missing name becomes an empty string, from which the extension is extracted.
            int fPages = metaData.containsKey("com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES") ? metaData.getInt("com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES") : 1;
            String fName = metaData.containsKey("com.hpeprint.intent.extra.FILE_METADATA_NAME") ? metaData.getString("com.hpeprint.intent.extra.FILE_METADATA_NAME") : "";
            String extension = FileUtils.extractFileExtension(fName).toLowerCase(Locale.US);

            fItems.add(new AnalyticsTransactionItem(transaction, this.printerModel, costPerPage, fPages * this.copies, extension, getSessionDescription(this.session)));
        }

        return fItems;
    }

    private void trackJobDetails() {
        // The transaction goes first, then the cloud source when that extra exists, then either
        // the settings events or the fixed PPL events.
        trackTransaction();


        if (this.intent.hasExtra("com.hpeprint.intent.extra.CLOUD_SOURCE")) {
            String fromCloud = this.intent.getStringExtra("com.hpeprint.intent.extra.CLOUD_SOURCE");
            Intent cloudIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.PRINTING.getLabel(), AnalyticsIntents.AnalyticsLabel.CLOUD.getLabel(), fromCloud);
            EprintApplication.getAppContext().startService(cloudIntent);
        }

        // PPL-category printers skip the settings events and always report plain paper and one
        // copy.
        boolean isPPLJob = "com.hpeprint.intent.category.PPL".equals(this.printerCategory);
        if (!isPPLJob) {
            trackPrintSettings();
        } else {
            Intent ppLJobIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.PRINTING.getLabel(), AnalyticsIntents.AnalyticsLabel.PAPER_TYPE.getLabel(), AnalyticsIntents.AnalyticsValue.PLAIN.getValue());
            EprintApplication.getAppContext().startService(ppLJobIntent);

            Intent handheldIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.PRINTING.getLabel(), AnalyticsIntents.AnalyticsLabel.DOCUMENT.getLabel(), AnalyticsIntents.AnalyticsValue.COPIES.getValue(), 1);
            EprintApplication.getAppContext().startService(handheldIntent);
        }
    }

    private void trackTransaction() {
        final String type = intent.getType();
        // A job without a MIME type sends no transaction, though the later job events still go
        // out.
        if (TextUtils.isEmpty(type)) {
            Logger.warning(TAG, "Job print without type ");
        } else {
            final boolean printingAll = type.equals(FileType.ALL_IMAGES.getMimeType());

            AnalyticsTransaction transaction = new AnalyticsTransaction();
            List<AnalyticsTransactionItem> items = new ArrayList<>();

            int pgCount = countItems(this.intent);
            String sessionDescription = getSessionDescription(this.session);
            // Web print is checked first, so it takes priority over the all-images check. It
            // yields one HTML_PDF item with quantity pgCount times copies, so 4 pages at 2 copies
            // gives 8.
            if (AndroidUtils.isWebPrintIntent(intent)) {
                items.add(new AnalyticsTransactionItem(transaction, this.printerModel, this.costPerPage, pgCount * this.copies, AnalyticsIntents.AnalyticsLabel.HTML_PDF.getLabel(), sessionDescription));
            } else if (printingAll) {
                items.addAll(buildImageItems(transaction));
            } else {
                items.addAll(buildMetadataItems(transaction));
            }

            // Revenue is the sum of each item's line total, set on the transaction before it is
            // packed into the intent with its items.
            double revenue = 0;
            for (AnalyticsTransactionItem item : items) {
                revenue = revenue + item.getLineTotal();
            }
            transaction.setRevenue(revenue);
            Intent transactionIntent = AnalyticsIntents.transactionIntent(transaction, items.toArray(new AnalyticsTransactionItem[items.size()]));
            EprintApplication.getAppContext().startService(transactionIntent);
        }
    }

    private void trackPrintSettings() {
        Bundle bundle = intent.getExtras();
        // Without ATTRIBUTES no settings event is sent; the constructor already reads the same
        // key.
        if (!bundle.containsKey("org.ralvino.intent.extra.ATTRIBUTES")) {
            Logger.warning(TAG, "Not logging analytics - bundle without extra_attributes");
        } else {

            PrintJobSettings settings = (PrintJobSettings) bundle.getSerializable("org.ralvino.intent.extra.ATTRIBUTES");
            assert settings != null;

            Intent paperSizeIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.PRINTING.getLabel(), AnalyticsIntents.AnalyticsLabel.PAPER_SIZE.getLabel(), settings.getPaperSize().toString());
            EprintApplication.getAppContext().startService(paperSizeIntent);

            Intent duplexModeIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.PRINTING.getLabel(), AnalyticsIntents.AnalyticsLabel.TWO_SIDED.getLabel(), settings.getDuplexMode().toString());
            EprintApplication.getAppContext().startService(duplexModeIntent);

            Intent printQualityIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.PRINTING.getLabel(), AnalyticsIntents.AnalyticsLabel.QUALITY.getLabel(), settings.getPrintQuality().toString());
            EprintApplication.getAppContext().startService(printQualityIntent);

            Intent paperTypeIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.PRINTING.getLabel(), AnalyticsIntents.AnalyticsLabel.PAPER_TYPE.getLabel(), settings.getPrintQuality().toString());
            EprintApplication.getAppContext().startService(paperTypeIntent);

            // Sends YES or NO depending on whether the session records a change to the job setup.
            boolean changeJobSetup = this.session.hasChangeJobSetup();
            Intent settingsAppliedIntent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.PRINTING.getLabel(), AnalyticsIntents.AnalyticsLabel.SETTINGS_APPLIED.getLabel(), changeJobSetup ? "YES" : "NO");
            EprintApplication.getAppContext().startService(settingsAppliedIntent);
        }
    }


    /**
     * Public entry point: sends four fixed events in this order, then the job detail events, with
     * each startService call handing one event intent to the analytics service.
     */
    public void sendAnalytics() {
        Intent activation = AnalyticsIntents.activationEvent();
        EprintApplication.getAppContext().startService(activation);

        Intent printerIntent = AnalyticsIntents.printerModelEvent(this.intent);
        EprintApplication.getAppContext().startService(printerIntent);

        Intent servicePrinterIntent = AnalyticsIntents.printPathEvent(this.intent);
        EprintApplication.getAppContext().startService(servicePrinterIntent);

        Intent controllerIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PRINTING_SUCCESS);
        EprintApplication.getAppContext().startService(controllerIntent);


        trackJobDetails();
    }
}
