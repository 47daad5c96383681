package com.hp.android.print.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.InkLevel;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.printer.manager.PrinterUtils;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.StoreUrls;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.PrinterControlUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.PageUrl;
import com.hp.eprint.utils.ExternalAppLink;
import com.hp.eprint.utils.InternetController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class controls the view displayed after finished printing; when print
 * ended, it calculates whether there is some app to highlight, and shows the
 * matching promotion.
 */
public class PromotionView extends RelativeLayout {

    /** used to keep track on the cross promotion a user has seen */
    static final int MAX_PRINTER_CONTROL_COUNT = 2;

    /** used to keep track on the cross promotion a user has seen */
    static final int MAX_PPL_COUNT = 1;

    /** used to keep track on the cross promotion a user has seen */
    static final int MAX_ESUPPLIES_COUNT = 1;

    static final int MAX_ESUPPLIES_PRIORITY_COUNT = 3;

    static final int MAX_INK_PER_ROW = 4;

    private static final int INK_ROW_THRESHOLD = 4;

    private static final String PROMOTE_PC_PREF_KEY = "PREF_PROMOTE_PC";

    private static final String PROMOTE_ESUPPLIES_PREF_KEY = "PREF_PROMOTE_ESUPPLIES";

    private static final String PROMOTE_PPL_PREF_KEY = "PREF_PROMOTE_PPL";

    private static final String DISABLE_PC_PREF_KEY = "PREF_DISABLE_PC";

    private static final String DISABLE_PPL_PREF_KEY = "PREF_DISABLE_PPL";

    private static final String LAST_VERSION_CODE_PREF_KEY = "PREF_LAST_VERSION_CODE";

    private static final String NON_PROMO_SHOWN_PREF_KEY = "KEY_PREF_NON_PROMO_SHOWN";

    private static final String TAG = PromotionView.class.getName();

    /** whether a promotion may be shown this time; inverted on every save */
    private boolean nonPromoShown;

    /** currently selected target */
    private ExternalAppLink selectedTarget;

    /** keep track of the amount of promotions for each app */
    private int pcCounter, esuppliesCounter, pplCounter;

    // data used for promotion
    private CombinedPrinter printer;

    private boolean lowInk = false;

    private InkLevel inkLevel = null;

    private String productNumber = null;

    private String makeAndModel = null;

    private boolean webContent = false;

    /** the intent used to launch the app to be promoted */
    private Intent appIntent;

    // Views
    private final Context context;

    private final ViewGroup scanLayout;

    private final ViewGroup inkLayout;

    private final ViewGroup mapLayout;

    private FrameLayout wirelessDirectLayout;

    public PromotionView(final Context context) {

        this(context, null);

    }

    public PromotionView(final Context context, final AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public PromotionView(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);

        this.context = context;

        // inflate the layout that will contain everything
        addView(View.inflate(this.context, R.layout.promotion_view, null));

        // get last values for counters and cmd disabling
        loadPreferences();

        // view 1: printer control
        scanLayout = (ViewGroup) findViewById(R.id.promotion_view_scan);
        // view 2: e-supplies
        inkLayout = (ViewGroup) findViewById(R.id.promotion_view_ink);
        // view 3: print anywhere
        mapLayout = (ViewGroup) findViewById(R.id.promotion_view_map);

        // The container field is read when the button is clicked, after the constructor has
        // assigned it.
        final OnClickListener closeListener = new OnClickListener() {

            @Override
            public void onClick(final View v) {
                container.setVisibility(GONE);
            }
        };

        // setup close and checkboxes listeners for:
        // printer control
        ((CheckBox) scanLayout.findViewById(R.id.crosspromo_scan_do_not_show))
                .setOnCheckedChangeListener(new PrefCheckListener(DISABLE_PC_PREF_KEY));
        scanLayout.findViewById(R.id.job_print_promo_close).setOnClickListener(closeListener);

        // e-supplies
        inkLayout.findViewById(R.id.job_print_promo_close).setOnClickListener(closeListener);

        // print anywhere
        ((CheckBox) mapLayout.findViewById(R.id.crosspromo_map_do_not_show))
                .setOnCheckedChangeListener(new PrefCheckListener(DISABLE_PPL_PREF_KEY));
        mapLayout.findViewById(R.id.job_print_promo_close).setOnClickListener(closeListener);

        wirelessDirectLayout = (FrameLayout) findViewById(R.id.wireless_direct_no_internet);

        container = findViewById(R.id.promotion_view_container);
    }

    /**
     * Creates a layout for an ink image
     * 
     * @param ink Name of the ink (or photo ink)
     * @return A LinearLayout containing the ink image
     */
    private LinearLayout createInkImage(final String ink) {

        LinearLayout inkImage = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.ink_image, null);
        ImageView imgView = (ImageView) inkImage.findViewById(R.id.ink_image);

        // set up the layouts to display the ink images
        switch (ink) {
        case "PhotoBlack":
            imgView.setImageResource(R.drawable.ic_photoblack);
            break;
        case "Black":
            imgView.setImageResource(R.drawable.ic_black);
            break;
        case "Magenta":
            imgView.setImageResource(R.drawable.ic_magenta);
            break;
        case "Light Magenta":
            imgView.setImageResource(R.drawable.ic_lightmagenta);
            break;
        case "Light Cyan":
            imgView.setImageResource(R.drawable.ic_lightcyan);
            break;
        case "Yellow":
            imgView.setImageResource(R.drawable.ic_yellow);
            break;
        case "Cyan":
            imgView.setImageResource(R.drawable.ic_cyan);
            break;
        }

        return inkImage;
    }

    /**
     * returns the appropriate app to promote
     * 
     * @param fileType type of resource.
     * @param jobSize job size in kilo bytes.
     * @param pageCount number pages.
     * @param printer the printer.
     * @param lowInk whether we have low ink.
     * @return an {@link ExternalAppLink}.
     */

    private ExternalAppLink chooseTarget(final FileType fileType, final int jobSize, final int pageCount,
            final CombinedPrinter printer, final boolean lowInk) {

        ExternalAppLink ret;

        // connected to a wireless direct printer after a network change
        if (NfcHelper.hasChangedNetworks() && WifiUtils.isWirelessDirect(EprintApplication.getAppContext())) {
            ret = ExternalAppLink.WIRELESS_DIRECT;

            // promotions are only shown every other time
        } else if (!nonPromoShown) {
            ret = ExternalAppLink.NONE;

            // without the store, promote print anywhere
        } else if (((Activity) this.context).getPackageManager().getLaunchIntentForPackage("com.android.vending") == null) {
            ret = ExternalAppLink.PPL;

        } else if (fileType == null) {
            ret = ExternalAppLink.NONE;

        } else {
            ret = ExternalAppLink.NONE;

            final boolean isSupported = printer.getProductNumber() != null;
            if (isSupported) {
                Logger.verbose(TAG, "'" + printer.getModel() + "' is supported by HP All-in-One Printer Remote");
            } else {
                // An unsupported printer still advances the printer control counter, so after two
                // such jobs printer control counts as used up. The counters can then reach the
                // reset condition below even though it was never shown.
                pcCounter++;
                Logger.verbose(TAG, "'" + printer.getModel() + "' is *not* supported by HP All-in-One Printer Remote");
            }
            // Web content goes down this branch even for image file types, so the image branch
            // below only sees non-web images.
            if (fileType.isPdf() || fileType.isConvertible() || webContent) {
                // Short documents of up to 4 pages favour supplies and printer control; longer
                // ones favour print anywhere.
                if (pageCount <= 4) {
                    ret = chooseTargetSuppliesFirst(lowInk, isSupported);
                } else {
                    ret = chooseTargetPplFirst(lowInk, isSupported);
                }
            } else if (fileType.isImage() && !webContent) {
                // jobSize is compared here, but promoteForJob always passes 0, so images currently
                // always take the supplies-first path.
                if (jobSize < 4) {
                    ret = chooseTargetSuppliesFirst(lowInk, isSupported);
                } else {
                    ret = chooseTargetPplFirst(lowInk, isSupported);
                }
            }

            /*
             * if all apps were promoted, previous algorithm won't promote
             * anything, so reset all counters to restart promotions
             */
            if (pcCounter >= MAX_PRINTER_CONTROL_COUNT && pplCounter >= MAX_PPL_COUNT
                    && (lowInk ? esuppliesCounter >= MAX_ESUPPLIES_PRIORITY_COUNT : esuppliesCounter >= MAX_ESUPPLIES_COUNT)) {
                Logger.info(TAG, " setting all counters to 0");

                // reset counters
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EprintApplication
                        .getAppContext());
                esuppliesCounter = 0;
                // Only e-supplies is always reset. A disabled app keeps its counter at the maximum
                // so it stays excluded after the restart.
                if (!pref.getBoolean(DISABLE_PC_PREF_KEY, false)) {
                    pcCounter = 0;
                }
                if (!pref.getBoolean(DISABLE_PPL_PREF_KEY, false)) {
                    pplCounter = 0;
                }
            }

            Logger.info(TAG, "Selected app is " + ret.toString());
            Logger.info(TAG, "Counters:\n   pc: " + pcCounter + "\n   ppl : " + pplCounter + "\n   esupplies " + esuppliesCounter);
            // Reports whether a launch intent exists for the chosen app, which is sent as the
            // "installed" value in tracking.
            trackPromotion(ret, Boolean.valueOf(PrinterControlUtils.getPromotionIntent(this.context, ret) != null));
        }

        return ret;
    }

    /**
     * Picks the app to promote, preferring e-supplies on low ink and then
     * printer control.
     * 
     * @param lowInk whether we have low ink.
     * @param isSupported whether the printer is supported by printer control.
     */
    private ExternalAppLink chooseTargetSuppliesFirst(final boolean lowInk, final boolean isSupported) {
        ExternalAppLink ret;
        // With low ink, e-supplies may be offered up to 3 times before the normal order applies.
        // After that it still falls back to a limit of 1 at the end of the chain.
        if (lowInk && esuppliesCounter < MAX_ESUPPLIES_PRIORITY_COUNT) {
            esuppliesCounter++;
            ret = ExternalAppLink.ESUPPLIES;

        } else if (pcCounter < MAX_PRINTER_CONTROL_COUNT && isSupported
                && PrinterControlUtils.isPrinterControlAvailable()) {
            pcCounter++;
            ret = ExternalAppLink.PRINTER_CONTROL;

        } else if (pplCounter < MAX_PPL_COUNT) {
            pplCounter++;
            ret = ExternalAppLink.PPL;

        } else if (esuppliesCounter < MAX_ESUPPLIES_COUNT) {
            esuppliesCounter++;
            ret = ExternalAppLink.ESUPPLIES;

        } else {
            ret = ExternalAppLink.NONE;
        }
        return ret;
    }

    /**
     * shows all the icons necessary for the ink alert
     * 
     * @param inkLevel the current ink levels
     */
    private void showInkIcons(final InkLevel inkLevel) {
        // setup the ink icons
        final LinearLayout parent = (LinearLayout) findViewById(R.id.promotion_ink_layout);
        final LinearLayout secondaryLayout = (LinearLayout) findViewById(R.id.promotion_ink_second_layout);
        // The ink names must match the cases in createInkImage to get an image.
        final Set<String> inks = inkLevel.getInkLevel();
        // set up the layouts to display the ink images
        final List<LinearLayout> icons = new ArrayList<LinearLayout>();
        for (final String ink : inks) {
            icons.add(createInkImage(ink));
        }
        // if 4 icons or less, show only one row
        if (icons.size() <= MAX_INK_PER_ROW) {
            secondaryLayout.setVisibility(View.GONE);
            for (final LinearLayout linearLayout : icons) {
                parent.addView(linearLayout);
            }
        } else {
            // show two rows of icons
            for (int i = 0; i < icons.size(); i++) {
                if (i % 2 == 0) {
                    parent.addView(icons.get(i));
                } else {
                    secondaryLayout.addView(icons.get(i));
                }
            }
        }
    }

    /**
     * udpates the status of buttons dependent on the app for promotion
     * 
     * @param target the app to promote
     * @param inkLevel the current ink levels
     */
    private void updatePromotionView(final ExternalAppLink target, final InkLevel inkLevel) {

        if (target == ExternalAppLink.NONE) {
            // if none out hide all
            container.setVisibility(GONE);

        } else {
            // if not none, make it visible
            setVisibility(VISIBLE);
            container.setVisibility(VISIBLE);

            switch (target) {
            case PRINTER_CONTROL:
                scanLayout.setVisibility(VISIBLE);
                break;
            case PPL:
                mapLayout.setVisibility(VISIBLE);
                break;
            case WIRELESS_DIRECT:
                wirelessDirectLayout.setVisibility(VISIBLE);
                break;
            case ESUPPLIES:
                inkLayout.setVisibility(VISIBLE);
                break;
            }

            // The ink icons replace the generic image only when e-supplies was chosen because of
            // low ink.
            if (ExternalAppLink.ESUPPLIES == target && lowInk) {

                final TextView titleInk = (TextView) findViewById(R.id.job_print_lbl_crosspromo_ink_title);
                final View iconHolder = findViewById(R.id.promotion_ink_icon_holder);

                findViewById(R.id.promotion_view_ink_img).setVisibility(GONE);
                titleInk.setText(R.string.cWeDetectInk);
                iconHolder.setVisibility(View.VISIBLE);

                showInkIcons(inkLevel);
            }
        }
        // Runs for every target, including NONE. The button is only configured when the target has
        // a package name.
        setUpLaunchButton();
    }

    /**
     * send tracking info for cross promotions
     * 
     * @param target the target of promotion.
     * @param installed is the app being promoted installed?
     */
    private void trackPromotion(final ExternalAppLink target, final Boolean installed) {

        final Intent pplMap = AnalyticsIntents.pageIntent(PageUrl.URL_PRINTING_PROMO_PPL);
        Intent pcEvent;

        // Only printer control and print anywhere are tracked here; other targets just log.
        switch (target) {
        case PRINTER_CONTROL:
            pcEvent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINTING_PROMO_PC_INSTALLED.getUrl(), String.valueOf(installed));
            EprintApplication.getAppContext().startService(pcEvent);
            break;
        case PPL:
            EprintApplication.getAppContext().startService(pplMap);
            break;
        default:
            Logger.info(TAG, "the value for promotion is unknonw ! Wont track");
        }
    }

    /**
     * Picks the app to promote, preferring e-supplies on low ink and then
     * print anywhere.
     * 
     * @param lowInk whether we have low ink.
     * @param isSupported whether the printer is supported by printer control.
     */
    private ExternalAppLink chooseTargetPplFirst(final boolean lowInk, final boolean isSupported) {

        ExternalAppLink ret;

        // Same order as chooseTargetSuppliesFirst, except print anywhere is tried before printer
        // control.
        if (lowInk && esuppliesCounter < MAX_ESUPPLIES_PRIORITY_COUNT) {
            esuppliesCounter++;
            ret = ExternalAppLink.ESUPPLIES;

        } else if (pplCounter < MAX_PPL_COUNT) {
            pplCounter++;
            ret = ExternalAppLink.PPL;

        } else if (pcCounter < MAX_PRINTER_CONTROL_COUNT && isSupported
                && PrinterControlUtils.isPrinterControlAvailable()) {
            pcCounter++;
            ret = ExternalAppLink.PRINTER_CONTROL;

        } else if (esuppliesCounter < MAX_ESUPPLIES_COUNT) {
            esuppliesCounter++;
            ret = ExternalAppLink.ESUPPLIES;

        } else {
            ret = ExternalAppLink.NONE;
        }
        return ret;
    }

    /**
     * load app promotion settings from sharedpreferences. Also accounts for
     * build number to ensure, that "don't show again" checkbox will be shown
     * after each update.
     */
    private void loadPreferences() {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EprintApplication.getAppContext());

        // retrieve promotion counters from previous opens of this activity
        esuppliesCounter = pref.getInt(PROMOTE_ESUPPLIES_PREF_KEY, 0);
        pcCounter = pref.getInt(PROMOTE_PC_PREF_KEY, 0);
        // Counters default to 0 when nothing is stored, so a fresh install starts with every app
        // still eligible for promotion.
        pplCounter = pref.getInt(PROMOTE_PPL_PREF_KEY, 0);
        // Defaults to false, so the very first finished job shows no promotion; the value is saved
        // inverted after every job, so promotions alternate with plain results.
        nonPromoShown = pref.getBoolean(NON_PROMO_SHOWN_PREF_KEY, false);

        // Reset "disabled" flags when upgrading to a new version; that way the checkboxes re-appear so the user has
        // a chance to disable the cross-promos after updating
        int lastUsedVersionCode = pref.getInt(LAST_VERSION_CODE_PREF_KEY, 0);

        // Any stored code other than 204, including the default 0 of a fresh install, clears both
        // "do not show" flags once and records 204. This runs before the flags are read below, so
        // cleared flags no longer pin the counters.
        if (lastUsedVersionCode != 204) {
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.remove(DISABLE_PPL_PREF_KEY);
            prefEditor.remove(DISABLE_PC_PREF_KEY);
            prefEditor.putInt(LAST_VERSION_CODE_PREF_KEY, 204);
            prefEditor.apply();
        }

        // Disable cross-promo counter if necessary
        if (pref.getBoolean(DISABLE_PC_PREF_KEY, false)) {
            pcCounter = MAX_PRINTER_CONTROL_COUNT;
        }
        if (pref.getBoolean(DISABLE_PPL_PREF_KEY, false)) {
            pplCounter = MAX_PPL_COUNT;
        }
        Logger.info(TAG, "retrieved from prefs the follow pc:" + pcCounter + " ppl: " + pplCounter + " esupplies: "
                + esuppliesCounter);

    }

    /**
     * The algorithm in this method is the main engine that manages cross
     * promotion of all of hp apps. We base the offer in the type(s) of resources
     * we are being asked to print.
     * 
     * @param job the job to be promoted.
     */
    private void promoteForJob(final JobDetails job) {

        // The printer is cached in the field, so later jobs on this view keep the first printer
        // found.
        if (printer == null) {
            printer = PrintersManager.getInstance().getCurrentPrinter();
        }

        // Only the first printable of the job is inspected for page count and MIME type.
        final PrintFile printFile = job.getPrintableList().get(0);
        final int numPages = printFile.getPageCount();
        final String mimeType = printFile.getMimeType();

        Logger.info(TAG, "File metadata available!");

        // variable to hold the selected app to promote
        ExternalAppLink target = ExternalAppLink.NONE;

        // only promote HP Apps for valid printers
        if (PrinterUtils.isValidPrinter(printer)) {

            final boolean wirelessDirect = WifiUtils.isWirelessDirect(EprintApplication.getAppContext());

            // no promotion of HP Apps, for Printers in PPL path
            boolean isPPL = printer.getPrintPath() == PrintCategory.PPL;

            final boolean hasInternet = InternetController.getInstance().hasInternet();

            final boolean hasChangedNetwork = NfcHelper.hasChangedNetworks();

            Logger.info(TAG, "IsWirelessDirect ? " + wirelessDirect + " isPPL? " + isPPL + " hasInternet? " + hasInternet + " hasChangedNetwork? " + hasChangedNetwork + " isLowInkLevel? " + lowInk);

            // Don't promote anything if this is a PPL printer, or without internet unless on wireless direct
            if (!isPPL && (hasInternet || hasChangedNetwork && wirelessDirect)) {

                Logger.info(TAG, "going to promotion stuff with:");
                Logger.info(TAG, "\n\tnumpages=" + numPages);
                Logger.info(TAG, "\n\tnjobsize=" + 0);
                Logger.info(TAG, "\n\tmimeType=" + mimeType);
                Logger.info(TAG, "\n\twebcontent=" + webContent);
                Logger.info(TAG, "\n\tprinter=" + printer.getModel());
                Logger.info(TAG, "\n\tink=" + inkLevel);
                target = chooseTarget(FileType.fromMimeType(mimeType), 0, numPages, printer, lowInk);
            }
        }

        // setUpLaunchButton reads selectedTarget, so it must be assigned before
        // updatePromotionView runs.
        selectedTarget = target;
        updatePromotionView(target, inkLevel);

    }

    /**
     * store actual counters configurations (apps being promoted, etc...) in
     * sharedpreferences.
     */
    private void savePreferences() {

        // save counters back to sharedpreferences.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EprintApplication.getAppContext());
        final SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt(PROMOTE_PC_PREF_KEY, pcCounter);
        prefEditor.putInt(PROMOTE_ESUPPLIES_PREF_KEY, esuppliesCounter);
        prefEditor.putInt(PROMOTE_PPL_PREF_KEY, pplCounter);
        prefEditor.putBoolean(NON_PROMO_SHOWN_PREF_KEY, !nonPromoShown);
        prefEditor.apply();
        Logger.info(TAG, "Stored counters\n   pc: " + pcCounter + "\n   ppl: " + pplCounter + "\n   esupplies: "
                + esuppliesCounter);
    }

    /**
     * Promote the apps
     */
    public void promote(final JobDetails job) {
        // promoteForJob repeats this lookup, so the printer is resolved here first for reading the
        // ink data.
        if (printer == null) {
            printer = PrintersManager.getInstance().getCurrentPrinter();
        }
        Logger.info(TAG, "::promoteHpApps: " + printer);

        // read ink data if printer is valid
        if (PrinterUtils.isValidPrinter(printer)) {
            inkLevel = printer.getInkLevel();
            productNumber = printer.getProductNumber();
            makeAndModel = printer.getMakeAndModel();
            lowInk = inkLevel.isAnyInkOnLow();
        } else {
            lowInk = false;
            inkLevel = null;
            productNumber = null;
            makeAndModel = null;
        }

        promoteForJob(job);
        // Saving runs after the choice so that counter increments and the flipped alternation flag
        // persist for the next job.
        savePreferences();
    }

    private final View container;

    /**
     * Setup the button to launch the app (buy, install, open)
     */
    public void setUpLaunchButton() {
        final ExternalAppLink selected = selectedTarget;
        final Button buyButton = (Button) findViewById(R.id.job_print_btn_promo_ink);
        final Button controlButton = (Button) findViewById(R.id.job_print_btn_promo_scan);

        if (selected.getPackageName() != null) {

            final boolean buyNow = selected == ExternalAppLink.ESUPPLIES;
            final Button button = buyNow ? buyButton : controlButton;
            // A null intent means the promoted app is not installed; this drives the Install or
            // Open label.
            appIntent = PrinterControlUtils.getPromotionIntent(context, selected);
            // Hide button if account modification is restricted and app not installed
            button.setVisibility(EprintApplication.isAccountModificationRestricted() && appIntent == null ? View.INVISIBLE
                    : View.VISIBLE);

            button.setText(buyNow
                        ? context.getString(R.string.cBuyNow)
                    : appIntent == null ? context.getString(R.string.cInstall)
                        : context.getString(R.string.cOpen));
            final OnClickListener controlButtonClickListener = new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Installation is checked again at click time; if the app has been removed
                    // since setup, a tap on Open does nothing.
                    final boolean appFound = PrinterControlUtils.getPromotionIntent(context, selected) != null;

                    if (buyNow) {
                        PrinterControlUtils.trackClick(selected, R.string.cBuyNow, 3);
                        // Buying opens a supplies page built from the make, model and product
                        // number read in promote; these are null for invalid printers.
                        PrinterControlUtils.openLink((Activity) context, Uri.parse(StoreUrls.getSuppliesUrl(makeAndModel, productNumber)));
                    } else if (appIntent == null) {
                        PrinterControlUtils.trackClick(selected, R.string.cInstall, 3);
                        PrinterControlUtils.openLink((Activity) context, selected.getUri());
                    } else if (appFound) {
                        Logger.info(TAG, appIntent.toString());
                        PrinterControlUtils.trackClick(selected, R.string.cOpen, 3);
                        ActivityLauncher.launch((Activity) context, appIntent, 0);
                    }
                }
            };
            button.setOnClickListener(controlButtonClickListener);
        }
    }

    /**
     * Listener for the checkboxes inside the promotions, to send the correspondent data back to sharedpreferences
     */
    private class PrefCheckListener implements CompoundButton.OnCheckedChangeListener {

        private String prefKey;

        /**
         * Creates a checkbox listener for a given shared preference key
         * 
         * @param prefKey key in the shared preferences
         */
        PrefCheckListener(final String prefKey) {
            this.prefKey = prefKey;
        }

        /**
         * Sets the correspondent key in the prefs to the value of the checkbox
         * 
         * @param buttonView The checkbox that was clicked
         * @param isChecked The check value
         */
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EprintApplication.getAppContext());
            final SharedPreferences.Editor prefEditor = pref.edit();
            // Only stores the flag; the counters pick it up in loadPreferences the next time a
            // view is created.
            prefEditor.putBoolean(prefKey, isChecked);
            prefEditor.apply();
        }
    }

}
