/*
 * Drives a print preview screen: it holds the print job, follows the current printer, turns the
 * print and settings controls on or off, and launches the print activity. Observer notifications
 * from the printer managers, the connectivity monitor and BLE discovery reach update(), which
 * moves them to the UI thread; handlePrinterUpdate then reacts to each printer event. A job change
 * goes through changeJobDetails, which may first fetch fresh capabilities from a local printer,
 * then through applyJobDetails and setJobDetails, which store the job in the fragment arguments
 * and refresh the summary views. NFC intents in onNewIntent switch the printer and show a sending
 * dialog whose timer task presses the print button. onAttach stores the activity,
 * onActivityCreated reads the intent and registers observers, setupViewControls must run once the
 * view exists, and onDestroy unregisters everything.
 */
package com.hp.android.print.preview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.database.RecentPrintEntry;
import com.hp.android.print.database.RecentPrintStore;
import com.hp.android.print.nfc.ActionsProvider;
import com.hp.android.print.nfc.ConnectionCallback;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.job.JobCategory;
import com.hp.android.print.job.JobPrintActivity;
import com.hp.android.print.job.PrintJobSettings;
import com.hp.android.print.preview.ble.BleSuggestionManager;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.job.JobSummaryFormatter;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.android.print.preview.menu.MenuManager;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.ServiceDisclaimerActivity;
import com.hp.android.print.printer.discovery.BleDiscovery;
import com.hp.android.print.printer.discovery.CapabilitiesFetcher;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.CombinedPrinterList;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrinterEvent;
import com.hp.android.print.printer.manager.PrinterFoundListener;
import com.hp.android.print.printer.manager.PrinterManager;
import com.hp.android.print.printer.manager.PrinterUtils;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.CollectionUtils;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.PermissionHelper;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.print.widget.PrinterView;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.ble.data.BleInformation;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperTray;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.eprint.utils.AndroidUtils;
import com.hp.eprint.utils.ConnectivityMonitor;
import com.hp.eprint.utils.DefaultGestureListener;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.utils.SimpleDoubleTapListener;
import com.hp.eprint.views.CustomHorizontalScrollView;
import com.hp.eprint.views.CustomViewPager;
import com.hp.eprint.views.PrintSettingsEditButton;

import java.util.List;
import java.util.Set;
import java.util.TimerTask;

/**
 * Base fragment of the print preview screen
 */
public abstract class PrintPreviewFragment extends BasePreviewFragment implements EprintObserver {

    /**
     * Child indexes of controlsFlipper; isSettingsShowing treats every child other than
     * PAGE_PREVIEW as the settings page.
     */
    public static final int PAGE_PREVIEW = 0;
    public static final int PAGE_SETTINGS = 1;

    /**
     * Key used twice: for the job stored in the fragment arguments (getJobDetails/setJobDetails)
     * and for the job copy put on the print intent in printDocument.
     */
    public static final String EXTRA_JOB = "EXTRA_JOB";
    public static final String EXTRA_JOB_PREPROCESSOR = "EXTRA_JOB_PREPROCESSOR";

    /**
     * Also the prefix of the saved-state key for pendingJobDetails, so onSaveInstanceState and
     * onActivityCreated must keep building the key the same way.
     */
    private static final String TAG = PrintPreviewFragment.class.getName();

    /**
     * Preference that defaults to true, so the first onActivityCreated asks for the location
     * permission and then stores false; later runs skip the request.
     */
    public static final String FIRST_TIME_LOCATION_PERMISSION_KEY = "FIRST_TIME_ASKING_LOCATION_PERMISSION";

    /**
     * Request code of the print launch; onActivityResult finishes the activity only when this code
     * returns RESULT_OK with non-null data.
     */
    public static final int REQUEST_CODE_PRINT = 3;

    /**
     * Scheme of the external printer Uri that processExternalIntent acts on, compared without
     * regard to case.
     */
    public static final String SCHEME_SOCKET = "socket";

    /**
     * Matched with startsWith in onNewIntent, so any action beginning with this prefix is handled
     * as an NFC exchange.
     */
    public static final String NFC_ACTION = "android.nfc.action";
    /**
     * Assigned in onActivityCreated only when the hosting activity implements ActionsProvider;
     * showSendingDialog, the send task, onNewIntent and onDestroy call it.
     */
    protected NfcHelper nfcController;

    /**
     * Menu controller that receives job details, capability updates and the summary view; onPause,
     * onResume, hideSettings and handleBackNavigation call it directly.
     */
    protected MenuManager previewMenu;

    // Activity Base Items
    protected Activity activity;
    /**
     * Used by findViews for most lookups and by scrollRight/onDestroyView to add and remove the
     * global layout listener.
     */
    protected View rootView;

    // Print Preview Items
    protected ViewFlipper contentFlipper;
    /**
     * Child of contentFlipper that showPreview selects by looking up its index, so it must be a
     * direct child of that flipper.
     */
    protected View previewContainer;
    /**
     * Receives the long-press and single-tap detectors in setupSmartPhoneControls; when the layout
     * has no pager, no gesture opens the settings.
     */
    private CustomViewPager previewPager;
    /**
     * Consulted by isSettingsShowing only when controlsFlipper is null; its visibility then
     * decides whether settings count as shown.
     */
    private FrameLayout settingsContainer;

    /**
     * Wired to clickListener in setupViewControls; togglePreviewOptions is the only place that
     * decides its enabled state, and it returns early while this is null.
     */
    protected Button printButton;
    protected PrinterView printerView;
    protected PrintSettingsEditButton settingsButton;
    /**
     * Found only in setupTabletControls; when it stays null, resetSettingsForPrinter and
     * updateJobDetailsViews skip the summary updates.
     */
    protected Button printSettingsSummaryButton;

    /**
     * Non-null only after setupSmartPhoneControls; its presence switches setPrintEnabled,
     * isSettingsShowing, showSettings and hideSettings into the Edit-button mode that uses the
     * flipper pages.
     */
    protected ViewFlipper controlsFlipper;
    private TextView titleText;
    /**
     * Set when onStart shows the no-connection dialog, so that dialog appears at most once for
     * each fragment instance.
     */
    private boolean noInternetDialogShown;

    // Data items
    private JobDetails jobDetails;
    /**
     * Copy of the job setup taken in onActivityCreated and again after each printer reset in
     * onPrinterChanged; hasJobSetupChanged compares against it to decide whether a print path
     * change needs the warning dialog.
     */
    private PrintJobSettings jobSetupSnapshot;

    // Intent that launched the activity
    protected Intent intent;
    /**
     * Singleton captured when the fragment is built; it supplies the current printer and sends the
     * printer events handled in update().
     */
    protected PrintersManager printerManager = PrintersManager.getInstance();

    /**
     * Passed to the file-error dialogs in checkPrintFilesValid: the preview cannot go on with
     * unreadable files, so dismissing the dialog finishes the activity.
     */
    protected final DialogInterface.OnDismissListener mDismissErrorListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            Logger.info(TAG, "::mDismissErrorDialog:onDismiss");
            activity.finish();
        }

    };

    private void showPathChangedDialog()
    {
        // "Print anyway" replays a print button click, which goes through clickListener and
        // printDocument with the current job setup.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                printButton.performClick();
            }
        };

        // "Update" opens the settings only in Edit-button mode; without controlsFlipper the button
        // just closes the dialog.
        DialogInterface.OnClickListener updateClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Update opens the settings where the Edit button's controls are in use, on phones
                // and tablets alike
                if (controlsFlipper != null) {
                    showSettings();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.cChangedPrintPath)
                .setMessage(R.string.cChangedPrintPathMessage)
                .setPositiveButton(R.string.cPrintAnyway, onClickListener)
                .setNegativeButton(R.string.cUpdate, updateClickListener);
        builder.show();
    }

    /**
     * Despite its name it shows a message dialog; onPrinterChanged uses it when the printer
     * disappears while the settings hold unapplied edits.
     */
    private void showPathChangedToast()
    {
        DialogUtils.showMessageDialog(getContext(), R.string.cChangedPrintPath,
                getString(R.string.cChangedPrintPathMessage));
    }

    private void resetSettingsForPrinter()
    {
        // Resets the job setup first, so the menu and the summary button both show the defaults
        // for the new printer; print controls are re-enabled only when a menu exists.
        getJobDetails().resetJobSetupData();
        if (previewMenu != null)
        {
            previewMenu.updateJobDetails(getJobDetails());
            setPrintEnabled(true);
        }
        if (printSettingsSummaryButton != null)
        {
            // The summary button is shown only while the menu toolbar is visible and the printer
            // is not on the PPL path; in every other case it is removed from layout with GONE.
            if (previewMenu != null && previewMenu.isToolbarVisible() && canEditSettings())
            {
                printSettingsSummaryButton.setVisibility(View.VISIBLE);
            }
            else
            {
                printSettingsSummaryButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return false only if the current printer prints through the PPL path
     */
    private boolean canEditSettings()
    {
        // With no printer selected this answers true, so settings stay editable before any printer
        // is chosen.
        CombinedPrinter currentPrinter = PrintersManager.getInstance().getCurrentPrinter();
        if (currentPrinter == null)
        {
            return true;
        }
        PrintCategory category = currentPrinter.getPrintPath();
        if (category != PrintCategory.PPL)
        {
            return true;
        }
        return false;
    }

    private void startAnalyticsServices()
    {
        // Sends four analytics events; the model and path events read this.intent, so the intent
        // must be set first, as onActivityCreated does before calling this.
        Logger.info(TAG, "::updateDimensions");

        activity.startService(AnalyticsIntents.connectionTypeEvent());
        activity.startService(AnalyticsIntents.printerModelEvent(intent));
        activity.startService(AnalyticsIntents.printPathEvent(intent));
        activity.startService(AnalyticsIntents.activationEvent());
    }

    /**
     * Show warning if the paper size of the print job is not loaded in any tray of the current printer
     */
    private void showPaperNotLoadedDialog(final CombinedPrinter printer, final JobDetails jobDetails, PrinterCapabilities capabilities) {
        // The job's paper size is compared with equals, so the job setup must hold a non-null
        // paper size.
        final PaperSize jobPaperSize = jobDetails.getJobSetupData().getPaperSize();
        final Set<PaperTray> paperSourceList = capabilities.getMedias();
        boolean isPaperSupported = false;
        boolean isKnownSourceList = false;
        // An empty or missing tray set leaves isKnownSourceList false, so the job is applied
        // without a warning when the printer reports no trays.
        if (CollectionUtils.isNotEmpty(paperSourceList)) {
            for(PaperTray paperSource : paperSourceList) {
                // Example: trays hold A4 (loaded) and Letter (not loaded) and the job asks for
                // Letter; the loaded A4 tray sets isKnownSourceList, Letter never matches a loaded
                // tray, and the warning is shown.
                if (paperSource.isLoaded()) {
                    // Only loaded trays tell which paper is available
                    isKnownSourceList = true;
                    if (jobPaperSize.equals(paperSource.getPaperSize())) {
                        isPaperSupported = true;
                        break;
                    }
                }
            }
        }

        // The warning needs at least one loaded tray and no loaded tray with the job's size; if no
        // tray is loaded, the paper situation is unknown and the job is applied.
        if (!isPaperSupported && isKnownSourceList) {
            final String paperSizeName = jobPaperSize.getDisplayName(getContext());
            String title = String.format(getString(R.string.cPaperIsNotLoadedTitleFormat), paperSizeName);
            Spanned description = Html.fromHtml(String.format(getString(R.string.cPaperIsNotLoadedDescritionFormat), paperSizeName));
            // "Continue" applies the job as it is; "Select another paper" leaves the job
            // unapplied, opens the settings, tells the menu about the printer and opens its paper
            // submenu so the user can choose again.
            DialogUtils.showTwoButtonDialog(getContext(), title,
                    description,
                    R.string.cContinue,
                    R.string.cSelectAnotherPaper,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            applyJobDetails(jobDetails);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showSettings();
                            previewMenu.onPrinterChanged(printer);
                            previewMenu.openPaperSubmenu();
                        }
                    },null).setCanceledOnTouchOutside(false);
        }
        else
        {
            //process job
            applyJobDetails(jobDetails);
        }
    }

    /**
     * Fetches fresh capabilities from a local printer before a job change is applied, so the paper
     * check runs against current tray data.
     */
    private void refreshCapabilitiesAndApply(final CombinedPrinter printer, final LocalPrinter localPrinter, final JobDetails jobDetails)
    {
        // The progress dialog stays up until the fetch callback dismisses it.
        final Dialog progressDialog = DialogUtils.showProgressDialog(
                getContext(),
                R.string.cPleaseWait,
                getString(R.string.cApplyingPrintSettings),
                null);
        progressDialog.show();
        // Only one fetch runs at a time: an earlier fetch is cancelled before the new one replaces
        // printerDiscovery.
        cancelPrinterDiscovery();

        // Kept while the fetch runs so onSaveInstanceState can save it; if onStop cancels the
        // fetch, onStart sees a pending job with no fetch and runs changeJobDetails again.
        pendingJobDetails = jobDetails;

        printerDiscovery = new CapabilitiesFetcher(localPrinter);
        printerDiscovery.setCallback(new CapabilitiesFetcher.Callback() {
            @Override
            public void onResult(@Nullable PrinterCapabilities result, @Nullable Exception error) {
                // Both fields are cleared first, so a later onStart does not resume a job this
                // callback has already handled.
                progressDialog.dismiss();
                printerDiscovery = null;
                pendingJobDetails = null;
                // A missing result or any error falls back to applying the job without the paper
                // check.
                if (result == null || error != null) {
                    Logger.error(TAG, "Capabilities are not refreshed, go ahead");
                    applyJobDetails(jobDetails);
                } else {
                    Logger.info(TAG, "Capabilities are refreshed");
                    // Stores the fresh capabilities on the local printer, then checks whether the
                    // job's paper is loaded in one of the reported trays.
                    localPrinter.setCapabilities(result);
                    showPaperNotLoadedDialog(printer, jobDetails, result);
                }
            }
        });
        printerDiscovery.fetch();
    }

    private void handlePrinterUpdate(PrinterEvent printerEvent) {
        Logger.info(TAG, "::printerUpdate");
        // Dispatches on the event type; event types that have no case here are ignored.
        switch (printerEvent.type) {
            case BLE_UPDATE: {
                Logger.info(TAG, "::printerUpdate:BLE_UPDATE:Searching suggestion");
                // Checks every known printer across all print paths; each one with BLE data that
                // the suggestion manager accepts gets its own nearby dialog request in this single
                // pass.
                for (CombinedPrinter ble : DiscoveryManager.getInstance().getPrinterList().getPrintersForMode(CombinedPrinterList.MODE_ALL_PATHS)) {
                    BleInformation bleInformation = ble.getBleInformation();
                    if (bleInformation != null) {
                        Logger.info(TAG, "::printerUpdate:BLE_UPDATE:Suggestion candidate: " + ble);
                        if (previewController.canShowBleSuggestionDialog(ble)) {
                            Logger.info(TAG, "::printerUpdate:BLE_UPDATE:Suggestion selected: " + ble);
                            previewController.showPrintersNearbyDialog(ble, bleInformation);
                        }
                    }
                }
                Logger.info(TAG, "::printerUpdate:BLE_UPDATE:Suggestion Search completed");
                break;
            }
            case CLOUD_PRINT_PATH_CHANGED:
            case LOCAL_PRINT_PATH_CHANGED: {
                // The warning appears only when the user's setup differs from the snapshot; the
                // reset, preview refresh and menu update run for every path change.
                if (hasJobSetupChanged()) {
                    showPathChangedDialog();
                    if (isSettingsShowing()) {
                        hideSettings();
                    }
                }
                // Any path change discards the current job setup, because the options valid on one
                // path may not apply on the other.
                getJobDetails().resetJobSetupData();
                refreshPreview();
                previewMenu.updateJobDetails(getJobDetails());
                break;
            }
            case PRINTER_CHANGED: {
                // The new printer is read from the manager rather than the event, so a null
                // printer shows the searching state before onPrinterChanged runs.
                CombinedPrinter newPrinter = printerManager.getCurrentPrinter();
                Logger.info(TAG, "update new printer is " + newPrinter);
                if (newPrinter == null) {
                    printerView.displaySearching();
                }
                onPrinterChanged(newPrinter);
                togglePreviewOptions();
                // printPending is set by printDocument while a Wi-Fi Direct connection is being
                // made; the next printer change event resumes printing by clicking the print
                // button once.
                if (printPending) {
                    printPending = false;
                    printButton.performClick();
                }
                break;
            }
            case PRINTER_STATUS_CHANGED: {
                // The status payload is only logged; togglePreviewOptions reads the status from
                // the current printer itself.
                PrinterStatus status = (PrinterStatus) printerEvent.payload;
                Logger.info(TAG, "update printer status is " + status);
                togglePreviewOptions();
                break;
            }
        }
    }

    protected void setupSmartPhoneControls() {
        // Builds the Edit-button controls: the settings button with its summary text, the controls
        // flipper, the title and arrow back controls, and the gestures on the preview pager.
        Logger.info(TAG, "::setupViewControlsSmartPhone");

        View view = getView();
        // Returns before any setup when the view is gone, leaving controlsFlipper null and the
        // fragment in menu mode.
        if (view == null) {
            return;
        }
        printerView.createWithFragment(intent, 4, this);

        settingsButton = (PrintSettingsEditButton) view.findViewById(R.id.preview_btn_settings);
        settingsButton.setPlaceholder(view.findViewById(R.id.preview_bar_space));
        settingsButton.setDoneText(getString(R.string.cDone));
        // The button shows the job summary only for printers that allow editing; for the PPL path
        // its edit text is cleared.
        if (canEditSettings())
        {
            settingsButton.setEditText(JobSummaryFormatter.buildSummary(getContext(), getJobDetails(), true));
        }
        else
        {
            settingsButton.setEditText(null);
        }
        settingsButton.setOnClickListener(clickListener);

        // Assigning controlsFlipper here is what switches isSettingsShowing, setPrintEnabled,
        // showSettings and hideSettings to the flipper pages.
        controlsFlipper = (ViewFlipper) getView().findViewById(R.id.controls_flipper);
        titleText = (TextView) getView().findViewById(R.id.txt_app_title);
        if (titleText != null)
        {
            titleText.setOnClickListener(clickListener);
        }
        // The title text and the arrow icon share clickListener, which treats both as back
        // navigation.
        ImageView msgIconImg = (ImageView) getView().findViewById(R.id.ic_arrow);
        if (msgIconImg != null) {
            msgIconImg.setOnClickListener(clickListener);
        }
        // A long press or a single tap on the preview opens the settings
        if (previewPager != null)
        {
            // A long press opens the settings only when they are not already shown.
            previewPager.setGestureDetector(new GestureDetectorCompat(getContext(), new DefaultGestureListener(){
                public void onLongPress(MotionEvent e) {
                    if (!isSettingsShowing()) {
                        showSettings();
                    }
                }
            }));
            previewPager.setOnDoubleTapListener(new SimpleDoubleTapListener(){
                // Returns true to consume the confirmed single tap after opening the settings, or
                // when they are already open.
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (!isSettingsShowing()) {
                        showSettings();
                    }
                    return true;
                }

            });
        }
    }

    private void setupTabletControls() {

        // Builds the summary-button controls used when the Edit button is not in use; the summary
        // button stays hidden unless the menu toolbar is visible and the printer allows editing.
        Logger.info(TAG, "::setupViewControlsTablet");

        printerView.createWithFragment(intent, 3, this);

        final View view = getView();
        if (view != null) {
            printSettingsSummaryButton = (Button) view.findViewById(R.id.preview_print_settings_summary);
        }

        if (printSettingsSummaryButton != null)
        {
            printSettingsSummaryButton.setVisibility(View.VISIBLE);
            if (previewMenu != null && previewMenu.isToolbarVisible())
            {
                if (canEditSettings())
                {
                    printSettingsSummaryButton.setText(JobSummaryFormatter.buildSummary(getContext(), getJobDetails(), false));
                }
                else
                {
                    printSettingsSummaryButton.setVisibility(View.GONE);
                }
            }
            else
            {
                printSettingsSummaryButton.setVisibility(View.GONE);
            }
            // Tapping the summary acts as a shortcut into the paper options by clicking the paper
            // button.
            printSettingsSummaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The paper button is looked up at click time inside the view captured above;
                    // when the layout lacks it, the tap does nothing.
                    View paperButton = view.findViewById(R.id.preview_btn_paper);
                    if (paperButton != null)
                    {
                        paperButton.performClick();
                    }
                }
            });
        }
    }

    private void updatePrinterExtras(Intent intent) {
        // Adds the current printer's extras to the given intent in place, and only when the
        // manager reports a valid printer.
        Logger.info(TAG, "::updatePrinterExtras");
        // See if there's a printer
        if (printerManager.hasValidPrinter()) {
            // Add printer extras
            IntentUtils.putPrinterExtras(intent, printerManager.getCurrentPrinter());
        }
    }

    private void setSettingsEnabled(boolean enabled) {
        // Disabling also forces the flipper back to the preview page and unchecks the button, so
        // the settings page is never left open while its button is disabled.
        if (enabled) {
            settingsButton.setEnabled(true);
        } else {
            if (controlsFlipper.getDisplayedChild() != PAGE_PREVIEW) {
                controlsFlipper.setDisplayedChild(PAGE_PREVIEW);
            }
            settingsButton.setEnabled(false);
            settingsButton.setChecked(false);
        }
    }

    private void layoutSettingsChildren() {
        // Gives the settings page the bounds of the preview page and stacks its children top to
        // bottom by their measured heights.
        View base = controlsFlipper.getChildAt(0);
        ViewGroup settingsView = (ViewGroup) controlsFlipper.getChildAt(1);

        // Give the settings view the bounds of the preview view
        settingsView.setTop(base.getTop());
        settingsView.setBottom(base.getBottom());
        settingsView.setLeft(base.getLeft());
        settingsView.setRight(base.getRight());

        // Lay out all children one below the other
        int width = settingsView.getWidth();
        int childCount = settingsView.getChildCount();

        // Example: children measuring 40, 60 and 30 pixels are placed at tops 0, 40 and 100, and
        // the last one ends at 130; each child spans the full width.
        int baseNextTop = 0;
        for (int i = 0; i < childCount; i++) {
            View swatch = settingsView.getChildAt(i);
            int delta = swatch.getMeasuredHeight();

            swatch.layout(0, baseNextTop, width, baseNextTop + delta);
            baseNextTop += delta;

        }
    }

    private void setMenuEnabled(boolean enabled) {
        // Used only in menu mode, when controlsFlipper is null.
        previewMenu.setMenuEnabled(enabled);
    }

    /**
     * Shows a dialog asking for confirmation before un-editing a job
     */
    private void showLoseEditionsDialog() {

        // Creates builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Sets content of dialog
        builder.setMessage(R.string.cYouLoseEditions);

        // Sets the confirmation buttons and what happens onClick for each of them
        builder.setPositiveButton(R.string.cYes, new DialogInterface.OnClickListener() {
            // "Yes" pushes the stored job back into the menu, dropping its edits, then re-applies
            // the stored job through changeJobDetails, which hides the settings when they are
            // shown; "No" leaves the settings open.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetJobSetup();
                changeJobDetails(jobDetails);
            }
        });

        builder.setNegativeButton(R.string.cNo, null);
        builder.show();
    }

    /**
     * Records the printed file type and its data source
     */
    private void sendPrintAnalytics()
    {
        // The file type comes from the launching intent's MIME type; the entry is stored only when
        // the pending actions report a print source.
        final RecentPrintEntry entry = new RecentPrintEntry();
        entry.setFileType(intent.getType());

        final JobCategory category = PendingActionsManager.getCurrent().getPrintSource();
        if (category != null) {
            entry.setDataSource(category.getLabel());
            new RecentPrintStore().addRecentFile(entry);
        }
    }

    private void cancelPrinterDiscovery() {
        // Clearing the field matters: onStart and refreshPrinterStatus read a null
        // printerDiscovery as "no fetch running".
        if (printerDiscovery != null) {
            printerDiscovery.cancel();
            printerDiscovery = null;
        }
    }

    private boolean hasJobSetupChanged() {
        // Compares the current setup with the snapshot taken in onActivityCreated or after the
        // last printer reset.
        JobDetails jobDetails = getJobDetails();
        return !jobDetails.getJobSetupData().equals(jobSetupSnapshot);
    }

    /**
     * Set true after each non-null printer change and, in onActivityCreated, to the opposite of
     * the reconnect result; read through isUpdatesSuppressed.
     */
    private boolean updatesSuppressed;


    /**
     * @return whether or not the settings / edit print options are shown
     */
    public boolean isSettingsShowing() {

        // With the Edit button's controls the settings are the flipper's second page
        if (controlsFlipper != null) {

            // Every flipper page other than PAGE_PREVIEW counts as the settings being shown.
            return controlsFlipper.getDisplayedChild() != PAGE_PREVIEW;
        } else {
            // In menu mode the settings count as shown only while the container exists and is
            // VISIBLE; INVISIBLE or GONE both count as hidden.
            return settingsContainer != null && settingsContainer.getVisibility() == View.VISIBLE;
        }

    }

    /**
     * Displays the "settings"/"edit" presentation layer
     */
    public void showSettings() {

        // Does nothing unless the settings button exists and is enabled, so a printer on the PPL
        // path or no printer, both of which disable the button, keeps the settings closed.
        if (settingsButton != null && settingsButton.isEnabled()) {
            settingsButton.setChecked(true);
            titleText.setText(R.string.cEdit);

            // Measuring workaround only done on API level 15 and older
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && DialogUtils.isTablet()) {

                try {
                    layoutSettingsChildren();
                } catch (Exception e) {
                    Logger.error(TAG, "Error laying out settings menu view children", e);
                }
            }

            // Show settings
            controlsFlipper.setDisplayedChild(PAGE_SETTINGS);
        }
    }

    protected void onSettingsButtonClicked() {
        // Reads the button's checked state: checked opens the settings, unchecked asks the menu to
        // apply its changes and close.
        if (settingsButton.isChecked())
            showSettings();
        else
            previewMenu.applyAndClose();
    }

    public void handleBackNavigation() {
        // Unapplied menu edits lead to a confirmation dialog; with no edits the settings close at
        // once.
        if (previewMenu.hasJobChanges()) {
            showLoseEditionsDialog();
        } else {
            hideSettings();
        }
    }

    protected void resetJobSetup() {
        // Pushes the stored job back into the menu, which discards whatever the menu was holding.
        previewMenu.updateJobDetails(getJobDetails());
    }

    protected void printDocument() {
        // Checks run in order: a current printer, the Wi-Fi Direct connection, readable files,
        // then PPL file support; only then is the print intent built and launched.
        Logger.info(TAG, "::printIt");
        final PrintersManager printersManager = PrintersManager.getInstance();
        final CombinedPrinter currPrinter = printersManager.getCurrentPrinter();
        if (currPrinter == null) {
            Logger.warning(TAG, "::printIt: No printer");
            // clickListener disabled the print button before calling here, so the options are
            // re-evaluated to set the button again.
            togglePreviewOptions();
            return;
        }

        // Check for ready if wifi p2p
        if (currPrinter.getPrintPath() == PrintCategory.WIFIP2P) {

            Logger.info(TAG, "::printIt: Not Ready for print yet. Need to connect with the WifiP2pPrinter");
            // printPending makes the PRINTER_CHANGED event click the print button again once the
            // connection produces a printer change.
            printPending = true;
            List<String> netNames = currPrinter.getMacAddress();
            // Connects to the first entry of the printer's MAC list, so that list must not be
            // empty.
            String printerAddress = netNames.get(0);
            EprintApplication.getWifiDirectManager().connect(printerAddress, null, null);
            return;
        }

        // Make sure the files are ok first
        for (PrintFile file : getPrintableList()) {
            if (!FileUtils.isReadableFile(file.getFile())) {
                Logger.warning(TAG, "::printIt: Some file is invalid");

                // Sends the Analytics service
                Intent analytics = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_INVALID);
                getActivity().startService(analytics);

                // Builds a dialog to show the file is not valid
                DialogUtils.showErrorDialog(getActivity(), R.string.cErrorFileInvalid);
                return;
            }
        }

        if (!checkSupportedFileTypes(currPrinter)) {
            Logger.warning(TAG, "Not supported file for PPL");
            return;
        }
        Intent printIntent = new Intent();
        PrintCategory pathCategory = currPrinter.getPrintPath();
        // Starts from a copy of the printer's bundle, so the extras added below do not change the
        // printer's own bundle.
        printIntent.replaceExtras(new Bundle(currPrinter.getBundle()));
        printIntent.putExtra("com.hpeprint.intent.extra.PRINTER_SERIALIZED", new CombinedPrinter(currPrinter));
        printIntent.setAction("org.ralvino.intent.action.PRINT");
        IntentUtils.applyPrintPathCategory(printIntent, pathCategory);


        // PPL printers go through the service disclaimer screen; every other path goes straight to
        // the job print screen.
        if (pathCategory == PrintCategory.PPL) {
            printIntent.setClass(EprintApplication.getAppContext(), ServiceDisclaimerActivity.class);
        } else {
            printIntent.setClass(EprintApplication.getAppContext(), JobPrintActivity.class);
        }
        printIntent.setType(getJobDetails().getPrintType().toString());
        // The intent gets a copy of the job, so later edits in this fragment do not reach the job
        // handed over here.
        printIntent.putExtra(EXTRA_JOB, getJobDetails().copy());
        sendPrintAnalytics();

        //Activity can pass extra data to be shared with intent
        onPrepareIntent(printIntent);
        ActivityLauncher.launchForResult(this, printIntent, REQUEST_CODE_PRINT);
    }

    /**
     * Empty by default.
     */
    protected void onPrepareIntent(@NonNull Intent printIntent)
    {
        // to be overridden if the activity wants to pass some extra data to the intent
    }

    /**
     * Fade-in loaded in setupViewControls; showView plays it, so setupViewControls must have run
     * before showView.
     */
    private Animation mAnim;
    /**
     * Set when the sending dialog could not be shown, or its timeout fired, while the activity was
     * not running; onResume then builds a fresh dialog.
     */
    private boolean sendDialogDeferred = false;
    /**
     * The last dialog built here; onResume cancels it and dismisses it if showing before building
     * a new one.
     */
    private JobSendingDialog sendingDialog = null;

    protected synchronized void showSendingDialog() {
        Logger.info(TAG, "::createSendingDialog");
        // JobSendingDialog.isSending() guards against a second dialog while a send is under way.
        if (JobSendingDialog.isSending()) {
            Logger.info(TAG, "Ignoring sending dialog creation");
            return;
        } else {
            Logger.info(TAG, "Creating sending dialog");
        }

        // Clears the NFC result listener before the dialog takes over the send.
        nfcController.setResultListener(null);

        // Creates a new NFC dialog
        JobSendingDialog dialog = new JobSendingDialog();
        sendingDialog = dialog;
        dialog.setListener(this);

        // Sets the timeout action
        SendPrintJobTask timeoutTask = new SendPrintJobTask(dialog);
        dialog.setTimeoutTask(timeoutTask);
        dialog.setIntent(intent);

        // Shows the dialog
        if (ActivityTracker.isRunning(activity)) {
            dialog.show(activity.getFragmentManager(), "NFC_Dialog");
            Intent analytics = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_NFC_JOB_IS_BEING_SENT);
            activity.startService(analytics);
        } else {
            Logger.error(TAG, "(1) - Not sending the print job since the app is running in background");
            sendDialogDeferred = true;
        }
    }

    /**
     * Timeout action of the sending dialog: cancelling clears the NFC busy flag and listener;
     * running either defers the send or dismisses the dialog and presses print on the UI thread.
     */
    class SendPrintJobTask extends TimerTask {

        private DialogFragment mDialog;

        SendPrintJobTask(DialogFragment dialog) {

            Logger.info(TAG, "::SendPrintJob:SendPrintJob");
            mDialog = dialog;
        }

        @Override
        public boolean cancel() {
            Logger.info(TAG, "::SendPrintJob:cancel");
            NfcHelper.setNfcPerformingTask(false);
            nfcController.setResultListener(null);
            return super.cancel();
        }

        @Override
        public void run() {
            Logger.info(TAG, "::SendPrintJob:run");
            // If the activity is no longer running, nothing is printed and onResume redoes the
            // send.
            if (!ActivityTracker.isRunning(activity)) {
                Logger.error(TAG, "(2) - Not sending the print job since the app is running in background");
                sendDialogDeferred = true;
            } else {
                Logger.info(TAG, "Running a timeTask to dismiss the dialog and perform the printing");
                if (mDialog != null)
                    mDialog.dismiss();

                // run may be called off the UI thread, so the button click and its view lookups
                // are posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    /**
                     * Work to be done on UI thread
                     */
                    @Override
                    public void run() {
                        Logger.info(TAG, "::SendPrintJob:run:run");
                        // Looks the print button up by id in the current view; if it is missing,
                        // no print starts but the NFC state is still cleared.
                        Button printBtn = (Button) getView().findViewById(R.id.preview_btn_print);
                        if (printBtn != null) printBtn.performClick();
                        // Clearing the busy flag lets onNewIntent accept the next NFC intent.
                        NfcHelper.setNfcPerformingTask(false);
                        nfcController.setResultListener(null);
                    }
                });
            }
        }
    }

    public void refreshPrinterStatus() {
        // Does nothing while a fetch is running; otherwise the current printer must be non-null,
        // because its local printer is read at once.
        if (printerDiscovery == null) {
            CombinedPrinter currPrinter = printerManager.getCurrentPrinter();
            LocalPrinter localPrinter = currPrinter.getLocalPrinter();
            if (null != localPrinter) {
                printerDiscovery = new CapabilitiesFetcher(localPrinter);
                printerDiscovery.setCallback(new CapabilitiesFetcher.Callback() {
                    @Override
                    public void onResult(@Nullable PrinterCapabilities printerCapabilities, @Nullable Exception e) {
                        printerDiscovery = null;
                        if (null != previewMenu) {
                            // The capabilities may be null when the fetch failed; the menu
                            // receives them as they are.
                            previewMenu.onCapabilitiesUpdated(printerCapabilities);
                        }
                    }
                });
                printerDiscovery.fetch();
            } else {
                if (null != previewMenu) {
                    // A printer without a local part gives the menu null capabilities straight
                    // away.
                    previewMenu.onCapabilitiesUpdated((PrinterCapabilities) null);
                }
            }
        }
    }

    /**
     * Returns false only when the host activity supplies no original intent; every other case,
     * including a disabled app or nothing to act on, returns true.
     */
    protected boolean processExternalIntent() {

        Logger.info(TAG, "::processExternalIntent");
        if (!EprintApplication.getEnabledFlag()) {

            // App was disabled, drop this
            Logger.info(TAG, "Cancel processing internal intent.");
            return true;
        }

        // See if 3rd party intent
        final Intent newIntent;
        if (activity instanceof IntentProvider) {
            newIntent = ((IntentProvider)activity).getOriginalIntent();
        } else {
            newIntent = null;
        }

        if (newIntent == null) {
            return false;
        }

        // See if it has extras
        Bundle extras = newIntent.getExtras();
        if (extras == null) {
            return true;
        }

        // See if there is a job on the view
        if (getJobDetails().getPrintableList().size() == 0) {
            return true;
        }

        // The first printable file and both MIME types are only logged; the decision below rests
        // on the printer Uri alone.
        String localPath = getJobDetails().getPrintableList().get(0).getFile().getAbsolutePath();
        String mimeType = FileType.mimeTypeOfFile(localPath);
        String intentMimeType = newIntent.getType();

        Logger.info(TAG, "File path " + localPath);
        Logger.info(TAG, "File mimeType " + mimeType);
        Logger.info(TAG, "Intent mimeType " + intentMimeType);

        // Get the printer extra
        Uri printer = (Uri) extras.getParcelable("org.ralvino.intent.extra.PRINTER");
        if (printer == null) {
            return true;
        }

        // See if its a network address
        String host = printer.getHost();
        if (host == null) {
            return true;
        }

        // See if we're a socket print
        String scheme = printer.getScheme();
        // Example: a printer Uri with scheme SOCKET and a host passes this check in any letter
        // case; any other scheme stops here.
        if (scheme == null || !scheme.equalsIgnoreCase(SCHEME_SOCKET)) {
            return true;
        }

        // Keep the current printer if it already has this address
        CombinedPrinter currentPrinter = printerManager.getCurrentPrinter();
        // No lookup is made when the current printer's net name already equals the Uri host.
        if (currentPrinter != null) {
            String name = currentPrinter.getNetName();
            if (name != null && name.equals(host)) {
                return true;
            }
        }

        // Look up the printer by its address and select it
        DiscoveryManager.getInstance().findLocalPrinter(host, false, new PrinterFoundListener() {

            @Override
            public void onPrinterFound(CombinedPrinter printer) {

                printerManager.setCurrentPrinter(printer);
            }
        });

        return true;
    }

    protected JobDetails getJobDetails() {
        // Reads the job from the arguments on first use and caches it; the arguments must exist
        // and should hold EXTRA_JOB, or this returns null.
        Logger.info(TAG, "Getting mJobDetails");

        if (jobDetails == null) {

            // Save the attached preview information...
            Bundle args = getArguments();
            jobDetails = args.getParcelable(EXTRA_JOB);
        }

        return jobDetails;
    }

    protected void updateJobDetailsViews()
    {
        // Reads the jobDetails field directly, not through getJobDetails, so it must run after the
        // field is set, as setJobDetails does.
        boolean canEdit = canEditSettings();
        if (settingsButton != null)
        {
            // The compact summary goes on the Edit button and the longer one on the summary
            // button; the last argument of buildSummary selects which.
            settingsButton.setEditText(canEdit ? JobSummaryFormatter.buildSummary(getContext(), jobDetails, true) : null);
        }
        if (printSettingsSummaryButton != null)
        {
            if (canEdit)
            {
                printSettingsSummaryButton.setText(JobSummaryFormatter.buildSummary(getContext(), jobDetails, false));
                printSettingsSummaryButton.setVisibility(View.VISIBLE);
            }
            else
            {
                printSettingsSummaryButton.setVisibility(View.GONE);
            }
        }
    }

    public PrintFile getFirstPrintable() {

        Logger.info(TAG, "Getting mJobDetails");
        // Reads the first entry of the printable list, so the list must not be empty.
        return getPrintableList().get(0);
    }

    public List<PrintFile> getPrintableList() {

        Logger.info(TAG, "Getting mJobDetails");
        return getJobDetails().getPrintableList();
    }

    /**
     * Set by scrollRight; while true, every global layout pass forwards a print click to the host
     * activity.
     */
    private boolean scrollRequested = false;
    /**
     * Marks a running restore thread, so one pass starts at most one restore thread until it
     * clears the flags.
     */
    private Object scrollLock = null;
    ViewTreeObserver.OnGlobalLayoutListener scrollLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Tablets are skipped, and so are hosts that are not EprintTabletMainActivity.
                    if (DialogUtils.isTablet()) {
                        return;
                    }

                    if (!(activity instanceof EprintTabletMainActivity)) {
                        return;
                    }

                    if (scrollRequested) {

                        EprintTabletMainActivity tablet = (EprintTabletMainActivity) activity;
                        tablet.onPrintClicked();
                        if (scrollLock == null) {

                            scrollLock = new Object();
                            new ScrollRestoreThread().start();
                        }
                    }
                }

                // Clears the scroll request after one second
                class ScrollRestoreThread extends Thread {

                    public void run() {
                        try {

                            // After 1000 ms the finally block clears both the request and the
                            // lock; an interrupt clears them too, since finally runs on that path
                            // as well.
                            sleep(1000);
                        } catch (InterruptedException e) {

                            Logger.verbose(TAG, "InterruptedException trying to sleep");
                            return;
                        } finally {

                            scrollRequested = false;
                            scrollLock = null;
                        }
                    }
                }
            };

    /**
     * Will scroll right
     */
    public void scrollRight() {

        // Requests the forward only when the root view exists; the listener is added to the root
        // view's tree observer and removed in onDestroyView.
        Logger.info(TAG, "::scrollRight");
        if (rootView != null) {
            scrollRequested = true;
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(scrollLayoutListener);
        }
    }

    /**
     * @param aLastOffset offset from center or 0 if none expected/desired
     * @return delta from left edge that the 'centered' view should be
     */
    public int calculateAdapterMargin(int imageViewWidth, int adapterViewWidth, int aLastOffset) {

        // Example: image width 800, adapter width 600 and offset 20 give (800 − 600) / 2 = 100,
        // then 120; integer division truncates, and an adapter wider than the image gives a
        // negative margin.
        Logger.info(TAG, "::calculateAdapterMargin");
        int verticalBarOffset = (imageViewWidth - adapterViewWidth) / 2;
        return aLastOffset + verticalBarOffset;
    }

    /**
     * Set while a Wi-Fi Direct connection is pending; the PRINTER_CHANGED case resets it and
     * prints.
     */
    private boolean printPending = false;

    /**
     * Hides the given view if it was visible
     *
     * @param theView
     *            the view to hide
     */
    protected void hideView(View theView) {

        // Only a VISIBLE view is hidden; an INVISIBLE or null view is left as it is.
        Logger.info(TAG, "::hideView");
        if (theView == null || theView.getVisibility() != View.VISIBLE) {
            return;
        }

        theView.setVisibility(View.GONE);
    }

    /**
     * Created in onActivityCreated only if setPreviewController did not supply one first.
     */
    private BleSuggestionManager previewController;
    /**
     * Built in onActivityCreated; used for the first-run location request and for the NFC
     * permission check.
     */
    private PermissionHelper permissionRequester;


    /**
     * Job waiting for a capability refresh; it is saved in onSaveInstanceState, restored in
     * onActivityCreated and resumed in onStart when no fetch is running.
     */
    private JobDetails pendingJobDetails;
    /**
     * The capability fetch in progress; null means none, and cancelPrinterDiscovery and the
     * callbacks reset it.
     */
    private CapabilitiesFetcher printerDiscovery;

    public void setPreviewController(BleSuggestionManager previewController) {

        // Must be called before onActivityCreated to replace the default manager.
        this.previewController = previewController;
    }

    protected void applyJobDetails(JobDetails jobDetails)
    {
        // Only a job that differs from the stored one is stored and recorded as a CHANGE_JOB_SETUP
        // pending action; the settings are closed and the options re-evaluated for equal jobs too.
        if (!getJobDetails().equals(jobDetails)) {
            setJobDetails(jobDetails);
            //for any Job setup change we make corresponded changes for pending action
            PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.CHANGE_JOB_SETUP));
        }

        if (isSettingsShowing()) {
            hideSettings();
        }

        // Update the enabled status of buttons, etc
        togglePreviewOptions();
    }

    /**
     * Handle observer notifications
     *
     * @param observable
     *            the notifying observable
     * @param data
     *            additional data
     */
    @Override
    public void update(final EprintObservable observable, final Object data) {
        // May be called from any thread; the work is posted to the UI thread, and a notification
        // is dropped when no activity is available.
        Logger.info(TAG, "::update");

        // return control to main thread
        Runnable action = new Runnable() {
            @Override
            public void run() {
                if (observable instanceof ConnectivityMonitor) {
                    ConnectivityMonitor.ConnectionUpdate connectionUpdate = (ConnectivityMonitor.ConnectionUpdate) data;
                    Logger.info(TAG, "update connectivity is " + connectionUpdate.connected);
                    // Only Wi-Fi connectivity changes are handled; other connection types return
                    // without any update.
                    if (connectionUpdate.connectionType != ConnectivityMonitor.ConnectionType.Wifi) {
                        return;
                    }
                    togglePreviewOptions();
                    // When Wi-Fi drops and there is no current printer, the menu is reloaded with
                    // the stored job.
                    if (!connectionUpdate.connected && printerManager.getCurrentPrinter() == null) {
                        previewMenu.updateJobDetails(getJobDetails());
                    }
                }
                // Printer events come as the notification data from the printer and discovery
                // observers and are handed to handlePrinterUpdate.
                if (data != null && data instanceof PrinterEvent) {
                    handlePrinterUpdate((PrinterEvent) data);
                }
            }
        };

        // The activity is filled in lazily, because a notification can come in before onAttach has
        // stored it.
        if (activity == null) {

            activity = getActivity();
        }

        // If activity exists
        if (activity != null) {

            // Start the printer update now
            activity.runOnUiThread(action);
        }
    }

    protected void setUpdatesSuppressed(boolean suppressed) {

        updatesSuppressed = suppressed;
    }


    /**
     * Determines whether or not the settings can be edited for the given {@link CombinedPrinter}
     *
     * @param currentPrinter
     *            the current printer
     * @return true if there is a printer and it does not print through the PPL path
     */
    protected boolean isPrintable(final CombinedPrinter currentPrinter) {
        // togglePreviewOptions uses this to enable the settings button, so a PPL printer or no
        // printer disables editing.
        return currentPrinter != null && currentPrinter.getPrintPath() != PrintCategory.PPL;
    }

    @Override
    public void onNewIntent(final Intent intent) {

        // Follow up as with any other intent action
        super.onNewIntent(intent);

        Logger.error(TAG, "::onNewIntent: " + (intent != null ? intent.toString() : "<null>"));

        String action = (intent != null) ? intent.getAction() : null;

        // Handle case where the request is some kind of NFC exchange
        boolean isNfc = action != null && action.startsWith(NFC_ACTION);
        if (isNfc) {
            String permission = Manifest.permission.ACCESS_FINE_LOCATION;
            // Without the location permission the intent is dropped after the permission request;
            // it is not retried once the permission is granted.
            boolean hasPermission = PermissionHelper.checkPermission(permission);
            if (!hasPermission) {
                permissionRequester.requestPermission(permission, R.string.cNfcPermissionRequired, 10);
                return;
            }
            // A second NFC tap is ignored while a send is running, and while a BLE dialog is
            // showing.
            if (NfcHelper.isNfcPerformingTask()) {
                Logger.info(TAG, "::onNewIntent:cancelling the NFC parse");
                return;
            }
            if (previewController.isAnyDialogShowing()) {
                Logger.info(TAG, "Ignoring NFC dialog since there are a BLE connection occurring");
                return;
            }

            // When parsing yields a result, the busy flag is set before switching printers, so
            // taps arriving during the switch are ignored.
            if (nfcController.parseNfcIntent(intent) != null) {

                Logger.info(TAG, "::onNewIntent:performing task");
                NfcHelper.setNfcPerformingTask(true);

                nfcController.switchToNfcPrinterFromListener(new ConnectionCallback() {
                    @Override
                    public void onPrinterConnected(CombinedPrinter printer) {
                        // After connecting, analytics is sent and the sending dialog takes over
                        // and prints on timeout.
                        Logger.info(TAG, "::onSelect");
                        startAnalyticsServices();
                        showSendingDialog();
                    }

                    @Override
                    public void onConnectionError(Exception e) {
                        // On a failed connection the busy flag and listener are cleared and the
                        // printer view refreshed, so NFC can be tried again.
                        Logger.info(TAG, "::onSelectionProcessCanceled");
                        NfcHelper.setNfcPerformingTask(false);
                        printerView.refresh();
                        nfcController.setResultListener(null);
                    }
                });

            } else {
                // An unreadable NFC intent only shows a toast; the busy flag was never set on this
                // path.
                Toast.makeText(activity, R.string.cErrorConnectingNFC, Toast.LENGTH_LONG).show();
                Logger.info(TAG, "::onNewIntent:cancelling the dialog creation");
            }
        }
    }

    /**
     * Shows the given view with a fade animation if it was hidden
     *
     * @param theView
     *            the view to show
     */
    protected void showView(View theView) {

        // Only a GONE view is shown with the fade; INVISIBLE and VISIBLE views are left as they
        // are.
        Logger.info(TAG, "::showView");
        if (theView == null || theView.getVisibility() != View.GONE) {
            return;
        }

        theView.setVisibility(View.VISIBLE);
        theView.startAnimation(mAnim);
    }

    public void changeJobDetails(JobDetails setupData)
    {
        // Needs a current printer, since its local part is read at once.
        CombinedPrinter currentPrinter = printerManager.getCurrentPrinter();
        LocalPrinter localPrinter = currentPrinter.getLocalPrinter();

        JobDetails newJobDetails = null;
        if (setupData != null)
        {
            newJobDetails = setupData.copy();
        }
        // A local printer with a job that differs from the stored one first gets a capability
        // refresh; every other case, including a null setup, is applied immediately.
        if (localPrinter != null && newJobDetails != null && !newJobDetails.equals(jobDetails))
        {
            if (settingsButton != null)
            {
                // Keeps the settings button checked while the capability refresh runs.
                settingsButton.setChecked(true);
            }
            refreshCapabilitiesAndApply(currentPrinter, localPrinter, newJobDetails);
        }
        else
        {
            applyJobDetails(newJobDetails);
        }
    }

    protected void toggleHorizontalScroll(boolean enabled) {

        Logger.info(TAG, "::toggleHorizontalScroll");
        // The scroll view is looked up in the host activity, and its intercept is changed only on
        // tablets; onDestroy turns it back on.
        CustomHorizontalScrollView horizontalScrollView = (CustomHorizontalScrollView) activity
                .findViewById(R.id.home_screen_hsv_scroll_main);
        if (DialogUtils.isTablet() && horizontalScrollView != null) {
            horizontalScrollView.sethorizontalScrollIntercept(enabled);
        }
    }


    protected boolean checkSupportedFileTypes(CombinedPrinter printer) {
        // Only PPL printers are checked; every other path counts as supporting the job's files.
        if (printer.getPrintPath() == PrintCategory.PPL) {
            final boolean supports = printer.supportsFileTypes(PrintUriUtils.getJobPrintUris(getJobDetails()));
            if (!supports) {
                final String printerName = printer.getModel();

                // The message names the printer model; dismissing the dialog only closes it, and
                // printDocument stops.
                DialogUtils.showMessageDialog(activity,
                        R.string.cOops,
                        String.format(getString(R.string.cServiceDoesNotSupport), printerName),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }
                                                   );
                return false;
            }
        }
        return true;
    }

    protected void setJobDetails(JobDetails jobDetails) {
        // Writes the job back into the arguments so getJobDetails returns it after the fragment is
        // recreated, then refreshes the summary views.
        Logger.info(TAG, "Setting mJobDetails " + jobDetails);
        Bundle args = getArguments();
        args.putParcelable(EXTRA_JOB, jobDetails);
        this.jobDetails = jobDetails;
        updateJobDetailsViews();
    }

    /**
     * Printer seen by the previous onPrinterChanged, used to detect a different printer or changed
     * capabilities.
     */
    private CombinedPrinter mLastPrinter;

    protected void onPrinterChanged(CombinedPrinter newPrinter) {
        // The comparison is made before mLastPrinter is overwritten. Example: same printer with
        // different capabilities gives printerChanged false and capabilitiesChanged true, so the
        // settings are still reset.
        boolean printerChanged = PrinterUtils.isDifferentPrinter(mLastPrinter, newPrinter);
        boolean capabilitiesChanged = !PrinterUtils.haveSameCapabilities(mLastPrinter, newPrinter);
        boolean resetSettings = printerChanged || capabilitiesChanged;
        Logger.info(TAG, "onPrinterUpdate()::lastPrinter = " + mLastPrinter);
        PrinterUtils.logCapabilities(TAG, mLastPrinter);
        mLastPrinter = newPrinter;

        // Losing the printer while the settings are open closes them; unapplied menu edits are
        // reported and discarded.
        if (newPrinter == null && previewMenu != null && isSettingsShowing()) {
            hideSettings();
            if (previewMenu.hasJobChanges()) {
                showPathChangedToast();
                previewMenu.resetJobSetup();
            }
        }
        if (resetSettings) {
            Logger.info(TAG, "onPrinterUpdate()::newPrinter = " + newPrinter);
            PrinterUtils.logCapabilities(TAG, newPrinter);
            startAnalyticsServices();
            resetSettingsForPrinter();
            refreshPreview();
            // The snapshot is retaken after the reset, so later path changes compare against the
            // new printer's defaults.
            jobSetupSnapshot = new PrintJobSettings(getJobDetails().getJobSetupData());
        }

        if (newPrinter != null) {
            // Any non-null printer turns update suppression on.
            setUpdatesSuppressed(true);
        }
    }


    /**
     * Enables or disables the settings controls
     */
    protected void setPrintEnabled(final boolean isEnabled) {
        // Edit-button mode toggles the settings button; menu mode toggles the menu.
        if (controlsFlipper != null) {
            setSettingsEnabled(isEnabled);
        } else {
            setMenuEnabled(isEnabled);
        }
    }

    /**
     * sets up the click events and layout of the views for this
     * fragment
     */
    protected void setupViewControls() {

        // Loads the fade animation, finds the views, wires the print button and registers for
        // connectivity, then picks the control set through isTablet.
        Logger.info(TAG, "::setupViewControls");
        mAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);

        View view = getView();

        // Nothing is set up when the view does not exist yet.
        if (view != null) {
            findViews();
            if (printButton != null) {
                printButton.setOnClickListener(clickListener);
            }
            if (printerView != null) {
                printerView.bringToFront();
            }

            // Listen for connectivity
            ConnectivityMonitor.getInstance().addObserver(this);

            contentFlipper = (ViewFlipper) getView().findViewById(R.id.preview_content_flipper);
            // With the default isTablet answer of true, the Edit-button controls are built.
            if (isTablet()) {

                setupSmartPhoneControls();
            } else {
                setupTabletControls();
            }
        }
    }

    public BleSuggestionManager getPreviewController() {
        return previewController;
    }

    protected boolean isUpdatesSuppressed() {
        return updatesSuppressed;
    }

    /**
     * Determines if the file list selected by the user is valid (i.e. storage accessible and file readable)
     *
     * @return true if all files are valid, false otherwise
     */
    public boolean checkPrintFilesValid() {
        // Checks each file in order, storage first, then readability, and stops at the first
        // failure with an analytics event and a dialog that finishes the activity; an empty list
        // passes.
        for (PrintFile file : getPrintableList()) {
            // Check that storage is available
            if (!file.isStorageAccessible()) {
                Intent analytics = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_SDCARD);
                getContext().startService(analytics);

                // Builds a dialog to show the sd card is not ready
                DialogUtils.showMessageDialog(getContext(),
                        R.string.cOops,
                        getString(R.string.cErrorSdcard),
                        mDismissErrorListener);
                return false;
            }

            // Check that the file is readable
            if (!FileUtils.isReadableFile(file.getFile())) {

                Intent analytics = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_INVALID);
                getContext().startService(analytics);

                // Builds a dialog to show the file is not valid
                DialogUtils.showMessageDialog(getContext(),
                        R.string.cOops,
                        getString(R.string.cErrorFileInvalid),
                        mDismissErrorListener);
                return false;
            }
        }
        return true;
    }


    /**
     * Enables/disables the print and settings buttons depending on the current printer and connectivity.
     */
    protected final void togglePreviewOptions() {

        // Sets the settings button from isPrintable, then decides the print button from printer
        // validity, print path, status and connectivity.
        Logger.info(TAG, "::togglePreviewOptions");

        Logger.info(TAG, "is connected " + EprintApplication.getWifiDirectManager().isConnected());
        // Make sure print button created
        if (printButton == null) {

            Logger.info(TAG, "togglePreviewOptions::mPrintBtn is null");
            return;
        }

        CombinedPrinter validPrinter = printerManager.getCurrentPrinter();

        if (settingsButton != null) {
            // A PPL printer or no printer disables the settings button and, when a menu exists,
            // closes the settings.
            boolean printedable = isPrintable(validPrinter);
            settingsButton.setEnabled(printedable);
            if (!printedable && previewMenu != null) {
                hideSettings();
            }
        }

        // An invalid or missing printer always turns printing off, whatever the connectivity.
        if (!PrinterUtils.isValidPrinter(validPrinter)) {

            // "No printer selected" case or printer is invalid
            Logger.info(TAG, "Toggling print button OFF due to no printer/invalid");
            printButton.setEnabled(false);
        } else {
            PrintCategory category = validPrinter.getPrintPath();
            // Cloud and PPL printers need both hasConnection and Internet access.
            if ((category == PrintCategory.CLOUD || category == PrintCategory.PPL) && hasConnection() && isNetworkAvailable()) {

                Logger.info(TAG, "Toggling print button ON due to remote with internet");
                printButton.setEnabled(true);
            } else if (category == PrintCategory.LOCAL || category == PrintCategory.WIFIP2P) {

                PrinterStatus status = validPrinter.getStatus();

                // First check for an offline printer
                if (status != null && status == PrinterStatus.OFFLINE)
                {

                    Logger.info(TAG, "Toggling print button OFF due to offline local printer");
                    printButton.setEnabled(false);
                    return;
                }

                // Then see if we have connectivity
                if (isLocalPrinterConnected()) {

                    Logger.info(TAG, "Toggling print button ON due to local printer with connectivity");
                    printButton.setEnabled(true);
                    return;
                }

                if(WifiUtils.isWifiEnabled(activity)) {
                    Logger.info(TAG, "Toggling print button ON due to WiFi Direct printer");
                    printButton.setEnabled(true);
                } else {

                    Logger.info(TAG, "Toggling print button OFF due to no criterion met");
                    printButton.setEnabled(false);
                }
            } else {
                // Print paths other than cloud, PPL, local and Wi-Fi Direct leave printing off.
                Logger.info(TAG, "Toggling print button OFF due to no criterion met");
                printButton.setEnabled(false);
            }

        }
    }

    /**
     * Hides the settings presentation layer and puts the fragment back into preview mode
     */
    public void hideSettings() {
        // Hides the keyboard, resets the Edit-button page and title in that mode, then in every
        // mode shows the preview and dismisses the menu; previewMenu and contentFlipper must be
        // set.
        AndroidUtils.hideKeyboard(activity);
        if (controlsFlipper != null) {
            settingsButton.setChecked(false);
            titleText.setText(getString(R.string.cPreview));
            if (controlsFlipper.getDisplayedChild() != PAGE_PREVIEW) {
                controlsFlipper.setDisplayedChild(PAGE_PREVIEW);
            }
        }

        showPreview();
        previewMenu.dismissMenu();
    }

    @Override
    public void onActivityCreated(final Bundle savedState) {
        super.onActivityCreated(savedState);
        // Order matters: the intent is read before analytics uses it, and the snapshot is taken
        // after refreshPreview.
        Logger.info(TAG, "::onActivityCreated");

        // Start activity tracker
        ActivityTracker.onCreate(activity);

        // Retrieves the intent of the activity
        intent = getIntentFromActivity();

        permissionRequester = new PermissionHelper(getActivity());

        if (EprintApplication.getEnabledFlag()) {
            // Clears only FLAG_ACTIVITY_FORWARD_RESULT with a bitmask, keeping every other flag;
            // this changes the activity's own intent before the copy.
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }

        // Create a mutable copy of this intent
        intent = new Intent(intent);

        if (previewController == null) {
            previewController = new BleSuggestionManager(activity);
        }

        // nfcController is set only when the host implements ActionsProvider.
        Activity a = getActivity();
        if (a != null) {
            if (a instanceof ActionsProvider) {
                ActionsProvider p = (ActionsProvider) a;
                nfcController = p.getPendingActions();
            }
        }

        refreshPreview();

        startAnalyticsServices();

        JobDetails jobDetails = getJobDetails();
        jobSetupSnapshot = new PrintJobSettings(jobDetails.getJobSetupData());

        // Added printer state
        PrinterManager.getInstance().addObserver(this);

        // Register for manager updates
        printerManager.addObserver(this);

        // Ask for the location permission only once
        if (EprintApplication.getPreferences().getBoolean(FIRST_TIME_LOCATION_PERMISSION_KEY, true)) {
            EprintApplication.getPreferences().edit().putBoolean(FIRST_TIME_LOCATION_PERMISSION_KEY, false).apply();
            String permission = Manifest.permission.ACCESS_FINE_LOCATION;
            permissionRequester.requestPermission(permission, R.string.cAccessFineLocationBLE, 10);
        }


        // A failed reconnect turns update suppression on, and a successful one turns it off.
        boolean success = DiscoveryManager.getInstance().reconnectLocalPrinter();
        setUpdatesSuppressed(!success);


        // Restores a job that was waiting on a capability refresh; onStart resumes it.
        if (savedState != null) {
            pendingJobDetails = savedState.getParcelable(TAG + "PendingJobDetails");
        }
    }


     @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are only logged.
        Logger.info(TAG, "::onActivityResult");

        if (resultCode != Activity.RESULT_OK || data == null) {
            Logger.info(TAG, "PrintPreview.onActivityResult requestCode: " + requestCode + " data: " + data);
            return;
        }

        // See if they are letting us go
        switch (requestCode) {

            case REQUEST_CODE_PRINT: {
                Logger.info(TAG, "Request for activity end received (3rd party access)");
                activity.finish();
                break;
            }
            default: {

                // All others, no impact
                Logger.warning(TAG, "Unexpected request code: " + requestCode);
                break;
            }
        }
    }

    @Override
    public void onAttach(final Activity initActivity) {
        // The activity is stored before the base call, so it is set before any later lifecycle
        // step uses it.
        Logger.info(TAG, "::onAttach");
        activity = initActivity;
        super.onAttach(initActivity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forwards the new configuration to analytics as an orientation event.
        Logger.info(TAG, "::onEnvironmentChanged:onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
        AnalyticsIntents.sendOrientationEvent(newConfig);
    }

    @Override
    public void onDestroy() {
        // Undoes the setup of onActivityCreated and setupViewControls: unlocks scrolling, clears
        // NFC state, removes the three observers and releases the printer view.
        super.onDestroy();
        Logger.info(TAG, "::onDestroy");

        // Stop activity tracker
        ActivityTracker.onDestroy(activity);

        // Always unlock the horizontal scroll
        toggleHorizontalScroll(true);

        // Reset to the default state in case it was somehow changed
        NfcHelper.setNfcPerformingTask(false);

        // Reset
        nfcController.nfcOnDestroy();

        // Remove the observers
        printerManager.deleteObserver(this);

        // Remove printer watcher
        PrinterManager.getInstance().deleteObserver(this);

        // Remove connectivity watcher
        ConnectivityMonitor.getInstance().deleteObserver(this);

        // Release resources on the view
        if (printerView != null) {
            printerView.unregisterListeners();
            printerView = null;
        }
    }

    @Override
    public void onDestroyView() {

        // Removes the layout listener that scrollRight may have added; rootView must still be set
        // here.
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(scrollLayoutListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // BLE discovery is observed only between onResume and onPause, so nearby-printer
        // suggestions arrive only while the screen is in front.
        previewMenu.onPause();
        BleDiscovery.getInstance().deleteObserver(this);
        Logger.info(TAG, "::onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu is resumed and the printer view refreshed before the files are checked.
        previewMenu.onResume();
        Logger.info(TAG, "::onResume");

        if (printerView != null) {
            printerView.refresh();
        }

        // When a file is invalid, the error dialog finishes the activity and the option update,
        // resend and BLE registration are skipped.
        if(checkPrintFilesValid()) {
            togglePreviewOptions();

            // A send deferred while in the background is redone: the old dialog is cancelled and
            // dismissed if showing, then a fresh one is shown.
            if (sendDialogDeferred)
            {
                sendDialogDeferred = false;
                if (sendingDialog != null)
                {
                    sendingDialog.cancelSending();
                    if (sendingDialog.isAdded() && sendingDialog.isVisible())
                    {
                        sendingDialog.dismiss();
                    }
                }
                showSendingDialog();
            }

            BleDiscovery.getInstance().addObserver(this);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onActivityCreated.
        super.onSaveInstanceState(outState);
        if (pendingJobDetails != null){
            outState.putParcelable(TAG+"PendingJobDetails", pendingJobDetails);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the no-connection dialog at most once; otherwise resumes a pending job when no
        // fetch is running, then hands the summary button to the menu.
        Logger.info(TAG, "::onStart");

        // Start activity tracker
        ActivityTracker.onStart(activity);

        // Show dialog indicating no internet connection
        if (!hasConnection() && !com.hp.wifi.handover.WifiUtils.isWifiEnabled(activity) && !noInternetDialogShown) {

            // Sends the Analytics service
            Intent analytics = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_NO_INTERNET_CONNECTION);
            activity.startService(analytics);

            noInternetDialogShown = true;
            DialogUtils.showTwoButtonDialog(
                    activity,
                    R.string.cOops,
                    R.string.cErrorWifiOffGeneral,
                    R.string.cSettings,
                    R.string.cCancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.info(TAG, "::createTwoButtonDialog:onClick:click");
                            // "Settings" opens the system Wi-Fi settings; "Cancel" only closes the
                            // dialog.
                            ActivityLauncher.launch(activity, new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.info(TAG, "::createTwoButtonDialog:onClick:dismiss");
                            dialog.dismiss();
                        }
                    }
                                    );
            // Drops a pending job, so it is not applied after the dialog.
            pendingJobDetails = null;
        }else if(pendingJobDetails != null && printerDiscovery == null){
            // The field is cleared before the call, so changeJobDetails can set it again when it
            // starts a new refresh.
            JobDetails jobDetails = pendingJobDetails;
            pendingJobDetails = null;
            changeJobDetails(jobDetails);
        }

		if (previewMenu != null) {
			previewMenu.setSummaryView(printSettingsSummaryButton);
		}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling the fetch leaves pendingJobDetails set, so onStart resumes the job change.
        Logger.info(TAG, "::onStop");

        // Stop activity tracker
        ActivityTracker.onStop(activity);

        cancelPrinterDiscovery();
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        // Forces the settings button unchecked after view state is restored, so a checked state is
        // not carried over.
        super.onViewStateRestored(savedInstanceState);
        if (settingsButton != null) {
            settingsButton.setChecked(false);
        }

    }

    /**
     * @return true if connected to wifi or the mobile network, false otherwise
     */
    protected boolean hasConnection() {

        // True when Wi-Fi is connected or isWifiDirectConnected answers true.
        if (isLocalPrinterConnected() || isWifiDirectConnected()) {
            return true;
        }

        return false;
    }

    /**
     * @return true if the device has Internet connectivity, false otherwise
     */
    protected boolean isNetworkAvailable() {

        // Asks the Internet controller singleton; togglePreviewOptions needs this for cloud and
        // PPL printers.
        return InternetController.getInstance().hasInternet();
    }

    /**
     * @return true if the device is connected to wifi
     */
    protected boolean isLocalPrinterConnected() {
        return WifiUtils.isConnectedToWifi(EprintApplication.getAppContext());
    }

    public void showPreview()
    {
        // Switches only when the preview container is not already displayed, leaving the flipper
        // unchanged otherwise.
        int index = contentFlipper.indexOfChild(previewContainer);
        if (contentFlipper.getDisplayedChild() != index)
        {
            contentFlipper.setDisplayedChild(index);
        }
    }

    /**
     * Empty by default.
     */
    public void onPreviewReady()
    {}

    protected boolean isWifiDirectConnected() {

        return NetworkConnectivity.isMobileConnected(EprintApplication.getAppContext());
    }

    /**
     * Handles clicks on the print, settings and title buttons
     */
    protected final View.OnClickListener clickListener = new View.OnClickListener() {

        // Clears the intent's component first, then routes by view id: settings toggle, back
        // navigation from the title or arrow, or printing.
        public void onClick(final View view) {
            Logger.info(TAG, "::clickListener:onClick");

            // Reset the component since it probably was changed during print element
            intent.setComponent(null);

            switch (view.getId()) {
                case R.id.preview_btn_settings:
                    onSettingsButtonClicked();
                    break;
                case R.id.txt_app_title:
                case R.id.ic_arrow:
                    if (isSettingsShowing()) {
                        // Back from the settings may ask about unapplied edits; back from the
                        // preview finishes the activity.
                        handleBackNavigation();
                    } else {
                        activity.finish();
                    }
                    break;
                case R.id.preview_btn_print:
                    // Disabled before printing, so a double tap cannot start two jobs;
                    // togglePreviewOptions sets it again later.
                    view.setEnabled(false);
                    printDocument();
                    break;
            }
        }
    };

    /**
     * @return the activity's intent with the current printer's extras added
     */
    public Intent getIntentFromActivity() {

        // Adds the printer extras to the activity's own intent in place and returns that same
        // object.
        Logger.info(TAG, "::getIntent");
        Intent theIntent = activity.getIntent();
        updatePrinterExtras(theIntent);
        return theIntent;
    }

    /**
     * Subclasses redraw the preview here; onActivityCreated, path changes and printer resets call
     * it.
     */
    protected abstract void refreshPreview();

    /**
     * Whether the preview takes the Edit button's controls (setupSmartPhoneControls) rather than the
     * settings summary. The print controls keep the menus on the flipper page that the Edit button
     * shows, on phones and tablets alike; PdfPreviewFragment answers false for a layout of its own
     * for tablets.
     */
    protected boolean isTablet()
    {
        // Answers true, so setupViewControls builds the Edit-button controls.
        return true;
    }


    /**
     * Requests references to all the needed view objects
     */
    protected void findViews() {
        // The print button and printer view are found through getView() and the rest through
        // rootView, so both must be set.
        Logger.info(TAG, "::setViews");

        // Adds our views of the fragment
        printButton = (Button) getView().findViewById(R.id.preview_btn_print);
        printerView = (PrinterView) getView().findViewById(R.id.preview_ctn_printer_status_name_change);
        settingsContainer = (FrameLayout) rootView.findViewById(R.id.preview_print_settings_container_done);
        previewContainer = rootView.findViewById(R.id.preview_ctn_view);
        previewPager = (CustomViewPager) rootView.findViewById(R.id.preview_pager);
    }
}
