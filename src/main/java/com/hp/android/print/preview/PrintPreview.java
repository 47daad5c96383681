/*
 * Abstract preview screen that keeps a print intent in step with the shared printer manager,
 * decides whether the Print button is enabled, and starts the job setup, crop, coachmark and print
 * activities from it. It observes PrintersManager and ConnectivityController, and update() posts
 * each notification to the UI thread, where printer changes flow through printerUpdate and
 * onPrinterUpdate to rewrite the intent's extras and call the subclass's onEnvironmentChanged. For
 * an NFC tag, onNewIntent parses it and switches the printer, then createSendingDialog shows a
 * JobSendingDialog paired with a SendPrintJob timer task. That task either clicks the Print button
 * or, when the app is in the background, sets a flag so that onResume rebuilds the dialog.
 * togglePrintButton reads mPrintBtn without a null check, so setViews must run before onResume and
 * before any printer or connectivity update reaches it.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.cropimage.CropImageActivity;
import com.hp.android.print.cropimage.Util;
import com.hp.android.print.job.IntelligentJobSetup;
import com.hp.android.print.job.JobPrintActivity;
import com.hp.android.print.job.JobSetupActivity;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.nfc.NfcHelperProvider;
import com.hp.android.print.nfc.OnAppSelectTouchedPrinterListener;
import com.hp.android.print.preview.menu.MenuManager;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.ServiceDisclaimerActivity;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.printer.manager.PrintersUpdate;
import com.hp.android.print.printer.manager.PrintersUtils;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.NetworkUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.UriUtils;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.print.widget.PrinterView;
import com.hp.android.print.wifip2p.WifiP2pHelper;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.OrientationType;
import com.hp.eprint.utils.ActivityLifeCycle;
import com.hp.eprint.utils.ConnectivityController;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.views.CustomHorizontalScrollView;
import com.hp.ttstarlib.network.ConnectionUtils;
import com.hp.ttstarlib.nfc.NfcResult;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public abstract class PrintPreview extends BaseFragment implements Observer, Resizable {

    /**
     * URI scheme of a printer passed in the external intent; only printers with this scheme
     * trigger the host lookup in processExternalIntent.
     */
    public static final String SOCKET_SCHEME = "socket";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; that method also
     * handles a literal code 1, which it logs as a new printer.
     */
    public static final int JOB_SETUP_CODE = 2;
    public static final int JOB_PRINT_CODE = 3;
    public static final int GET_CROPPED_IMG_REQUEST = 4;
    public static final int JOB_SETUP_NFC_CODE = 5;
    public static final int COACHMARK_CODE = 6;

    /**
     * Built from the runtime class, so log lines name the concrete subclass rather than this
     * abstract class.
     */
    private final String TAG = getClass().getName();

    /**
     * Set in onAttach; update() falls back to getActivity() when it is still null, and drops the
     * notification if both are null.
     */
    protected Activity mContext;

    protected MenuManager mMenuManager;

    protected boolean mAppLaunched;

    /**
     * Assigned only when the host activity implements NfcHelperProvider, yet the NFC paths below
     * dereference it directly.
     */
    protected NfcHelper mNfcHelper;

    /**
     * Last printer seen by onPrinterUpdate; it is captured when the fragment is built and compared
     * with each incoming printer to choose between a full refresh and a light extras update.
     */
    private Bundle currentPrinterBundle = PrintersManager.getInstance().getCurrentPrinter();

    /**
     * Shared singleton: this fragment registers as its observer in onActivityCreated and
     * unregisters in onDestroy.
     */
    protected PrintersManager mPrintersManager = PrintersManager.getInstance();

    private boolean mShowWelcomeScreen;

    protected Intent mIntent;

    /**
     * The task and the dialog are created together in createSendingDialog; the flag is set by
     * SendPrintJob when the app is not running and consumed once by onResume.
     */
    private SendPrintJob mSendTask = null;

    private JobSendingDialog mSendingDialog = null;
    private boolean mNeedsToRecreateSendingDialog =false;

    /**
     * Snapshots of the job attributes and printer traits, taken before job setup opens and before
     * the NFC sending dialog appears.
     */
    protected int lastExtraAttributes;
    protected int lastPrinterTraits;

    /**
     * URIs of the cropped images, released when the fragment is destroyed.
     */
    protected SparseArray<Uri> croppedFileUris;

    /**
     * The filename of the original file.
     */
    private String mOriginalFileName;

    /**
     * Keeps the no-network dialog in onStart to at most one showing per fragment instance.
     */
    private boolean mNoNetworkDialogDisplayed;

    private Animation mFadeIn;

    private Animation mFadeOut;

    protected Button mPrintBtn;

    /**
     * No-network suggestion panel; it is only looked up in the phone setup, so showSuggestion and
     * hideView must tolerate null.
     */
    View mSuggestion;

    protected View mLayoutView;

    /**
     * Raised by scrollRight and cleared by WaitScrolls one second after the first scroll.
     */
    private boolean mNeedsToScrollRight = false;

    PrinterView mPrinterView;

    /**
     * Non-null while a WaitScrolls thread is pending, so repeated layout passes start only one
     * such thread.
     */
    private Object mLockObject = null;

    /**
     * Stored by setCustomLayoutParams and applied to the root view by resizeFragmentSize.
     */
    protected ViewGroup.LayoutParams customLayoutParams;

    /**
     * Handler for the Dismiss on Error Dialog
     */
    protected final DialogInterface.OnDismissListener mDismissErrorDialog = new DialogInterface.OnDismissListener() {
        // Dismissing an error dialog with this listener finishes the host activity, so the preview
        // closes after an invalid-file error.
        public void onDismiss(DialogInterface arg0) {
            Log.d(TAG, "::mDismissErrorDialog:onDismiss");
            mContext.finish();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "::onActivityCreated");
        // Lifecycle tracking starts here; the matching onStart, onStop and onDestroy calls feed
        // ActivityLifeCycle.isRunning, which SendPrintJob checks.
        ActivityLifeCycle.onCreate(mContext);
        // getIntent returns the activity's own Intent object after merging the current printer's
        // extras into it, so later changes to mIntent also change the activity's intent.
        mIntent = getIntent();

        // Cached metadata is dropped so that loadMetadata rebuilds it at print time from the data
        // array as it then stands.
        mIntent.removeExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");

        Activity activity = getActivity();
        // The instanceof test already rejects null; hosts without an NFC provider leave mNfcHelper
        // null.
        if (activity != null && activity instanceof NfcHelperProvider) {
            mNfcHelper = ((NfcHelperProvider) activity).getNfcHelper();
        }

        final Bundle bundle = getArguments();
        if (bundle != null) {
            mOriginalFileName = bundle.getString("org.ralvino.intent.ORIGINAL_FILE_URI");
        }

        // A missing original file name in the arguments makes the subclass perform its full setup
        // (true); printer changes later call the same method with false.
        onEnvironmentChanged(mOriginalFileName == null);

        // Must follow the assignment of mIntent, because the printer and print-path dimensions are
        // read from it.
        updateDimensions();

        // Registered last, so printer notifications only arrive once mIntent and the NFC helper
        // are in place.
        mPrintersManager.addObserver(this);

    }

    protected abstract String getCoachmarksKey();

    protected abstract boolean getPrintButtonState();

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "::onAttach");
        mContext = activity;
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Log.d(TAG, "::onEnvironmentChanged:onConfigurationChanged");

        super.onConfigurationChanged(configuration);

        AnalyticsAPI.trackOrientation(configuration);

    }

    /**
     * Subclasses rebuild the preview for the current intent; the flag is true only on first
     * creation without an original file name.
     */
    protected abstract void onEnvironmentChanged(final boolean shouldPerformSetup);

    /**
     * Sets the views, animation and click listeners.
     */
    protected void setupViewControls() {
        Log.d(TAG, "::setupViewControls");

        // Animations are loaded before any view is shown, because showView starts mFadeIn.
        mFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        mFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        View rootView = getView();
        // Without a root view nothing is wired, including the connectivity observer.
        if (rootView != null) {

            setViews();

            if (mPrintBtn!=null){
                // Print clicks go through the shared clickListener, which routes them to printIt.
                mPrintBtn.setOnClickListener(clickListener);
            }

            // setViews must have found the printer view, since it is used here without a null
            // check.
            mPrinterView.bringToFront();

            // Connectivity updates are only subscribed once views exist, because a Wi-Fi loss
            // toggles mPrintBtn; the observer is removed in onDestroy.
            ConnectivityController.getInstance().addObserver(this);

            if (UiUtils.isPhone()) {
                setupViewControlsSmartphone();
            }else {
                setupViewControlsTablet();
            }
        }
    }

    protected void setViews() {
        Log.d(TAG, "::setViews");

        // Overridable lookup of the print button and the printer status view; both views are
        // needed by togglePrintButton and the setup methods.
        mPrintBtn = (Button) getView().findViewById(R.id.preview_btn_print);
        mPrinterView = (PrinterView) getView().findViewById(R.id.preview_ctn_printer_status_name_change);
    }

    protected void toggleHorizontalScroll (boolean horizontalScrollEnabled) {
        Log.d(TAG, "::toggleHorizontalScroll");

        // Only tablets host the outer horizontal scroll view; onDestroy calls this with true to
        // restore its touch interception.
        if(!UiUtils.isPhone()) {
            CustomHorizontalScrollView scrollView = (CustomHorizontalScrollView) getActivity().findViewById(R.id.home_screen_hsv_scroll_main);
            scrollView.sethorizontalScrollIntercept(horizontalScrollEnabled);
        }
    }

    private void setupViewControlsSmartphone() {
        Log.d(TAG, "::setupViewControlsSmartphone");

        // The settings button is required in the phone layout (no null check), while the edit
        // button, title and arrow are optional.
        ImageView settings = (ImageView) getView().findViewById(R.id.preview_btn_settings);
        settings.setOnClickListener(clickListener);
        View edit = getView().findViewById(R.id.preview_btn_edit);
        if (edit != null) {
            edit.setOnClickListener(clickListener);
        }

        mPrinterView.create (mIntent, 4, this);

        mSuggestion = getView().findViewById(R.id.preview_ctn_no_network);
        mSuggestion.setOnClickListener(clickListener);

        TextView appTitle = (TextView) getView().findViewById(R.id.txt_app_title);
        if (appTitle != null) {
            appTitle.setOnClickListener(clickListener);
        }

        ImageView appIcArrow = (ImageView) getView().findViewById(R.id.ic_arrow);
        if (appIcArrow != null) {
            appIcArrow.setOnClickListener(clickListener);
        }
    }

    private void setupViewControlsTablet() {
        Log.d(TAG, "::setupViewControlsTablet");

        mPrinterView.create (mIntent, 3, this);
    }

    /**
     * Gets the intent from the Activity.
     *
     * @return The {@link android.content.Intent} object.
     */
    public Intent getIntent() {
        Log.d(TAG, "::getIntent");
        // Each call merges the manager's current printer into the activity intent before returning
        // it; putExtras overwrites matching keys.
        Intent intent = getActivity().getIntent();
        updatePrinterExtras(intent);
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "::onNewIntent:");

        Bundle extras = intent.getExtras();
        // Intents that carry a printer extra are not treated as NFC tags; any other new intent is
        // parsed as one.
        if (extras == null || !extras.containsKey("org.ralvino.intent.extra.PRINTER")) {
            // A static flag blocks a second tag while an earlier NFC switch or send is still
            // running.
            if (NfcHelper.isNfcPerformingTask()) {
                Log.d(TAG, "::onNewIntent:cancelling the NFC parse");
            } else {

                NfcResult result = mNfcHelper.nfcParse(intent);
                // A failed parse only shows a toast and leaves the busy flag unset, so the next
                // tag is processed.
                if (result == null) {
                    // @string/cErrorConnectingNfc
                    Toast.makeText(getActivity(), R.string.cErrorConnectingNfc, Toast.LENGTH_LONG).show();
                    Log.d(TAG, "::onNewIntent:cancelling the dialog creation");
                } else {

                    Log.d(TAG, "::onNewIntent:performing task");
                    // The flag is set before switching so that a tag arriving meanwhile is
                    // ignored; it is cleared on cancel, after SendPrintJob runs or is cancelled,
                    // and in onDestroy.
                    NfcHelper.setNfcPerformingTask(true);

                    mNfcHelper.switchToNfcPrinter(new OnAppSelectTouchedPrinterListener() {

                        @SuppressWarnings("Duplicates")
                        @Override
                        public void onSelect(Bundle bundle) {
                            Log.d(TAG, "::onSelect");

                            // After the NFC printer is selected, the analytics dimensions are
                            // refreshed and then the countdown dialog that sends the job is shown.
                            updateDimensions();

                            createSendingDialog();
                        }

                        @Override
                        public void onSelectionProcessCanceled(Exception exception) {
                            Log.d(TAG, "::onSelectionProcessCanceled");

                            // On cancel the busy flag is released, the printer view is resumed and
                            // the listener detached, so a new tag starts over.
                            NfcHelper.setNfcPerformingTask(false);

                            mPrinterView.resume();

                            mNfcHelper.setOnPrinterSelectedListener(null);
                        }
                    });

                }
            }
        }
    }

    /**
     * Sends four analytics dimension intents as services; two read mIntent, so callers run this
     * after mIntent holds the new printer.
     */
    private void updateDimensions() {
        Log.d(TAG, "::updateDimensions");
        // Update the analytics dimensions

        // Track connection type.
        getActivity().startService(AnalyticsAPI.getDimensionIntentConnectionType());

        // Track printer.
        getActivity().startService(AnalyticsAPI.getDimensionIntentPrinter(mIntent));

        // Track printing path.
        getActivity().startService(AnalyticsAPI.getDimensionIntentPrintPath(mIntent));

        // Track activation status.
        getActivity().startService(AnalyticsAPI.getDimensionIntentActivation());
    }

    /**
     * Handler to proceed with the NFC print
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    protected synchronized void createSendingDialog() {
        Log.d(TAG, "::createSendingDialog");

        // JobSendingDialog.isSending() is a static check, so a second NFC selection or return
        // while a dialog is up does not stack another dialog.
        if(JobSendingDialog.isSending()) {
            Log.d(TAG, "Ignoring sending dialog creation");
        }else {

            Log.d(TAG, "Creating sending dialog");

            // Detaching the listener stops further printer-selected callbacks from re-entering
            // this method.
            mNfcHelper.setOnPrinterSelectedListener(null);

            // Remember the current job attributes and printer traits
            lastExtraAttributes = mIntent.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0);
            lastPrinterTraits = mIntent.getIntExtra("org.ralvino.intent.extra.PRINTER_TRAITS", 0);

            // The dialog gets this preview, the timer task and a reference to mIntent; the task
            // keeps the dialog so it can dismiss it before clicking Print.
            mSendingDialog = new JobSendingDialog();
            mSendingDialog.setPrintPreview(this);
            mSendTask = new SendPrintJob(mSendingDialog);
            mSendingDialog.setOnTimeEndsTask(mSendTask);
            mSendingDialog.setIntent(mIntent);

            mSendingDialog.show(getActivity().getFragmentManager(), "NFC_Dialog");
            Intent sendingIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_NFC_JOB_IS_BEING_SENT);
            getActivity().startService(sendingIntent);

        }

    }

    /**
     * Displays the coachmarks when this is the first time that user run this
     * app.
     */
    protected void showCoachmarksOnFirstRun() {
        Log.d(TAG, "::showCoachmarksOnFirstRun");
        // The preferences file and the key inside it share the subclass's coachmark key; the
        // default of true means a screen never marked shows its coachmarks.
        SharedPreferences settings =
                EprintApplication.getAppContext().getSharedPreferences(getCoachmarksKey(),
                        Context.MODE_PRIVATE);

        Boolean show = settings.getBoolean(getCoachmarksKey(), true);
        // if we are showing the welcome screen, the coachmark is not displayed
        if (!(mContext instanceof BasePreviewActivity && ((BasePreviewActivity) mContext).isShowingWelcome()) && show) {
            // A clone is used so the coachmark target class and origin extra do not end up in the
            // print intent.
            Intent earlyEdit = (Intent) mIntent.clone();
            earlyEdit.setClass(getActivity(), CoachmarkActivity.class);
            earlyEdit.putExtra(CoachmarkActivity.ORIGIN_SCREEN, getCoachmarksKey());
            ActivityUtils.startActivityForResult(this, earlyEdit, COACHMARK_CODE);
            // The state is saved as soon as the coachmark activity starts, so it is not shown
            // again even if the user backs out of it.
            saveCoachmarkState();
        }
    }

    /**
     * Builds one metadata bundle per URI in the data array, in the same order, and only when no
     * metadata array is already present; with no data array nothing is added.
     */
    private void loadMetadata() {
        Log.d(TAG, "::loadMetadata");
        if (!mIntent.getExtras().containsKey("com.hpeprint.intent.extra.FILE_METADATA_ARRAY")) {

            final ArrayList<Uri> uriArray = (ArrayList<Uri>) mIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
            if (uriArray != null) {
                final ArrayList<Bundle> metadataArray = new ArrayList<Bundle>(uriArray.size());

                for (Uri uri : uriArray) {
                    Bundle metadata = UriUtils.loadMetadata(uri);
                    metadataArray.add(metadata);
                }
                mIntent.putExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY", metadataArray);
            }
        }
    }

    /**
     * Send the proper intent to Print
     */
    protected void printIt() {
        Log.d(TAG, "::printIt");
        // Print flow: prepare the intent, require a data array, narrow it to the selected pages,
        // attach metadata, restore the original file name, then start the print target.
        if (!preparePrintIntent()) {
            Log.e(TAG, "Failed to prepare intent");
        } else if (((ArrayList<Uri>) mIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY")) == null) {
            Log.e(TAG, "Failed to return the EXTRA_DATA_ARRAY.");
        } else {

            // When a page selection exists, IntentUtils returns an updated intent, and mIntent is
            // replaced with it before the metadata is built.
            if (mIntent.getExtras().containsKey("org.ralvino.intent.extra.PAGES")) {
                // Update EXTRA_DATA_ARRAY with the selected pages.
                mIntent = IntentUtils.updateIntentWithSelected(mIntent);
            }

            loadMetadata();

            Log.d(TAG, "before printing: orientation = " + OrientationType.fromInt(
                    mIntent.getExtras().getInt("org.ralvino.intent.extra.ATTRIBUTES", 0)));

            // Restores the original file name into the extras, so the print target sees the file
            // name rather than a working copy's.
            UriUtils.resetOriginalFileName(mIntent.getExtras(), mIntent.getStringExtra("org.ralvino.intent.ORIGINAL_FILE_URI"));

            // Started with JOB_PRINT_CODE; an OK result with data makes onActivityResult finish
            // the host activity.
            ActivityUtils.startInternalActivityForResult(this, mIntent, JOB_PRINT_CODE);
        }
    }

    /**
     * Returns true only when the intent has a printer category and, for the PPL category, the
     * service supports the files; it also sets the print action, category and target class on
     * mIntent.
     */
    protected boolean preparePrintIntent() {
        Log.d(TAG, "::preparePrintIntent");
        boolean result = false;

        // Runs before the category is read, so the category seen here is the one after the job
        // setup pass.
        IntelligentJobSetup.setup(mIntent, false);
        final String category = mIntent.getStringExtra("org.ralvino.intent.extra.PRINTER_CATEGORY");

        if (category != null) {

            mIntent.setAction("org.ralvino.intent.action.PRINT");

            IntentUtils.setCategory(mIntent, category);

            // Every category other than PPL prints through JobPrintActivity; PPL goes through the
            // service disclaimer first.
            if (!category.equals("com.hpeprint.intent.category.PPL")) {
                mIntent.setClass(getActivity(), JobPrintActivity.class);
            } else {

                if (!Service.supportsFileTypes(mIntent.getExtras(), mIntent)) {
                    final String printerModel = mIntent.getStringExtra("org.ralvino.intent.extra.PRINTER_MODEL");
                    // The dismiss listener only closes the dialog, and the preview stays open;
                    // mIntent keeps the action and category already set.
                    UiUtils.showSimpleDialog(getActivity(), R.string.cOops, String.format(getString(R.string.cServiceDoesNotSupport), printerModel), new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                        }

                    });
                    return false;
                }

                mIntent.setClass(getActivity(), ServiceDisclaimerActivity.class);
            }

            result = true;
        }

        return result;
    }

    /**
     * Toggle on/off the "Print" button.
     */
    protected final void togglePrintButton() {

        Log.d(TAG, "::togglePrintButton");

        Log.d(TAG, "is connected " + WifiP2pHelper.isWifiP2pConnected() + " to "
                + WifiP2pHelper.getCurrentName());

        Bundle printer = mIntent.getExtras();

        if (!PrintersUtils.isValidPrinter(printer)) {
            Log.d(TAG, "Toggling print button OFF due to no printer/invalid");
            mPrintBtn.setEnabled(false);
        } else {

            // An intent whose printer differs from the manager's current one counts as out of
            // sync, and Print stays off until the two match again.
            if (PrintersUtils.isDifferentPrinter(mPrintersManager.getCurrentPrinter(), printer)) {
                Log.e(TAG, "Toggling print button OFF due printer is out of sync");
                mPrintBtn.setEnabled(false);
            } else {
                String category = printer.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
                // CLOUD and PPL need Wi-Fi or mobile data plus internet; LOCAL is compared
                // case-sensitively, unlike the other two.
                if ((category.equalsIgnoreCase("com.hpeprint.intent.category.CLOUD") ||
                        category.equalsIgnoreCase("com.hpeprint.intent.category.PPL")) &&
                        hasConnectivity() && hasInternetConnectivity()) {
                    Log.d(TAG, "Toggling print button ON due to remote with internet");
                    mPrintBtn.setEnabled(true);
                } else if (category.equals("com.hpeprint.intent.category.LOCAL")) {

                    String status = printer.getString("com.hpeprint.intent.extra.PRINTER_STATUS");
                    // An OFFLINE status disables Print even on Wi-Fi, for example after
                    // printerUpdate writes that status into the intent.
                    if (status != null && status.equalsIgnoreCase(PrinterStatus.OFFLINE.toString())) {
                        Log.d(TAG, "Toggling print button OFF due to offline local printer");
                        mPrintBtn.setEnabled(false);
                    } else if (hasWifiConnectivity()) {
                        Log.d(TAG, "Toggling print button ON due to local printer with connectivity");
                        mPrintBtn.setEnabled(true);
                    } else if (WifiUtils.isWifiDirect(getActivity())) {
                        if (!IntentUtils.isSubCategory(printer,
                                "com.hpeprint.intent.category.WIFIP2P")
                                && !IntentUtils.isSubCategory(printer,
                                "com.hpeprint.intent.category.NFC")) {
                            Log.e(TAG, "Something is wrong, this printer should have one of this subcategories");
                            Log.d(TAG, "The app will enable the print button, but it way generate some inconsistency");
                        }
                        Log.d(TAG, "Toggling print button ON due to WiFi Direct printer");
                        mPrintBtn.setEnabled(true);
                    } else {
                        Log.d(TAG, "Toggling print button OFF due to no criterion met");
                        mPrintBtn.setEnabled(false);
                    }

                } else {
                    Log.d(TAG, "Toggling print button OFF due to no criterion met");
                    mPrintBtn.setEnabled(false);
                }
            }
        }
    }

    protected boolean hasInternetConnectivity() {
        return InternetController.getInstance().hasInternet();
    }

    protected boolean hasWifiConnectivity() {
        return WifiUtils.isWifiConnected(EprintApplication.getAppContext());
    }

    protected boolean hasMobileConnectivity() {
        return NetworkUtils.isMobileNetworkConnected(EprintApplication.getAppContext());
    }

    protected boolean hasConnectivity() {
        // True when either Wi-Fi or mobile data is connected; internet reachability is checked
        // separately by hasInternetConnectivity.
        return hasWifiConnectivity() || hasMobileConnectivity();
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.d(TAG, "::onResume");

        // The printer view is null before setupViewControls and after onDestroy.
        if (mPrinterView != null) {
            mPrinterView.resume();
        }

        // Categories are cleared on every resume; preparePrintIntent sets the category again
        // before each print.
        IntentUtils.clearCategories(mIntent);

        // Re-evaluated on every resume, because connectivity or printer status may have changed
        // while the screen was hidden.
        togglePrintButton();

        // Set when the NFC timer fired in the background: the old dialog's sending state is forced
        // off and the dialog dismissed, then a new countdown is started.
        if (mNeedsToRecreateSendingDialog) {
            mNeedsToRecreateSendingDialog = false;

            if (mSendingDialog != null) {
                mSendingDialog.forceSendingFalse();
                mSendingDialog.dismiss();
            }

            createSendingDialog();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "::onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "::onStop");

        // Paired with onStart so that ActivityLifeCycle can tell SendPrintJob whether the app is
        // in the foreground.
        ActivityLifeCycle.onStop(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "::onStart");

        ActivityLifeCycle.onStart(getActivity());

        // The dialog appears only when there is neither a Wi-Fi nor a mobile link, the Wi-Fi radio
        // is disabled, no welcome screen is shown, and it has not been shown before; its Settings
        // button opens the Wi-Fi settings.
        if (!mShowWelcomeScreen &&
                !hasConnectivity() && !ConnectionUtils.isWifiEnabled(getActivity()) &&
                !mNoNetworkDialogDisplayed) {
            Intent analyticsPageIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_ERROR_NO_INTERNET_CONNECTION);
            getActivity().startService(analyticsPageIntent);
            mNoNetworkDialogDisplayed = true;
            UiUtils.showTwoButtonDialog(getActivity(), R.string.cOops, R.string.cErrorWifiOffGeneral,
                    R.string.cSettings, R.string.cCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Log.d(TAG, "::createTwoButtonDialog:onClick:click");
                            ActivityUtils.startActivity(getActivity(), new android.content.Intent(
                                    android.provider.Settings.ACTION_WIFI_SETTINGS));
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Log.d(TAG, "::createTwoButtonDialog:onClick:dismiss");
                            dialogInterface.dismiss();
                        }
                    });

        }

    }

    private void showSuggestion() {
        Log.d(TAG, "::showSuggestion");
        // The suggestion shows only without wireless direct, without Wi-Fi and with no printer in
        // the manager; otherwise it is hidden.
        if (!WifiUtils.isWirelessDirect(EprintApplication.getAppContext()) &&
                !hasWifiConnectivity() &&
                !mPrintersManager.hasPrinter()) {
            Log.d(TAG, "::showSuggestion:showing");
            showView(mSuggestion);
            if (mSuggestion != null) {
                mSuggestion.bringToFront();
            }
        } else {
            Log.d(TAG, "::showSuggestion:hiding");
            hideView(mSuggestion);
        }
    }

    /**
     * Acts only on a VISIBLE view, so an INVISIBLE one stays as it is; null is ignored.
     */
    protected void hideView(final View viewToHide) {
        Log.d(TAG, "::hideView");
        if (viewToHide != null) {
            if (viewToHide.getVisibility() == View.VISIBLE) {
                viewToHide.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fades in only a view that is GONE, so repeated calls do not restart the animation on a view
     * already shown.
     */
    protected void showView(final View viewToShow) {
        Log.d(TAG, "::showView");
        if (viewToShow != null) {
            if (viewToShow.getVisibility() == View.GONE) {
                viewToShow.setVisibility(View.VISIBLE);
                viewToShow.startAnimation(mFadeIn);
            }
        }
    }

    private void updatePrinterExtras(Intent intent) {
        Log.d(TAG, "::updatePrinterExtras");
        // Without a current printer the intent keeps whatever printer extras it already has.
        if (mPrintersManager.hasPrinter()) {
            intent.putExtras(mPrintersManager.getCurrentPrinter());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "::onActivityResult");

        // Cancelled results and results without data are only logged.
        if (resultCode == Activity.RESULT_OK && data != null) {

            if (requestCode == JOB_PRINT_CODE) {
                Log.d(TAG, "Request for activity end received (3rd party access)");
                getActivity().finish();
            }else {

                // An OK return from the NFC job setup starts the sending dialog and then also runs
                // the job-setup branch below, because both codes are matched there.
                if (requestCode == JOB_SETUP_NFC_CODE) {
                    Log.d(TAG, "Returning from the Job setup by NFC");
                    createSendingDialog();
                }

                if (requestCode == JOB_SETUP_CODE || requestCode == JOB_SETUP_NFC_CODE) {

                    Bundle bundle = data != null ? data.getExtras() : null;
                    Log.d(TAG, "PrintPreview::update:Updating job parameters: " + bundle);

                    // With a valid printer, the returned bundle is applied as injected extras,
                    // which means onPrinterUpdate replaces all of mIntent's extras with it when
                    // the printer changed.
                    if (PrintersUtils.isValidPrinter(bundle)) {
                        onPrinterUpdate(bundle, true);
                    }

                    togglePrintButton();

                } else if (requestCode == 1) {

                    Bundle bundle = data != null ? data.getExtras() : null;
                    Log.d(TAG, "PrintPreview::update:New printer is " + bundle);

                    togglePrintButton();
                    if (mMenuManager != null) {
                        mMenuManager.restartMenu(mIntent);
                    }

                } else {
                    Log.e(TAG, "Unexpected request code: " + requestCode);
                }
            }

        } else {
            Log.d(TAG, "PrintPreview.onActivityResult requestCode: " + requestCode + " data: " + data);
        }
    }

    @Override
    public void update(final Observable observable, final Object data) {
        Log.d(TAG, "::update");

        // Observers may be notified off the main thread, so all view and intent work is wrapped
        // and posted to the UI thread.
        final Runnable updater = new Runnable() {

            @Override
            public void run() {

                if (observable instanceof ConnectivityController) {
                    ConnectivityController.ConnectivityUpdate update = (ConnectivityController.ConnectivityUpdate) data;

                    Log.d(TAG, "update connectivity is " + update.hasConnectivity);

                    // Only Wi-Fi updates matter here; mobile changes are ignored.
                    if (update.type != ConnectivityController.Type.Wifi) {
                        return;
                    }

                    // On Wi-Fi loss the button is toggled first, then the printer extras are
                    // stripped from the intent and the menu is rebuilt without them.
                    if (!update.hasConnectivity) {
                        togglePrintButton();
                        IntentUtils.removePrinterExtras(mIntent);

                        if (mMenuManager != null) {
                            mMenuManager.restartMenu(mIntent);
                        }
                    }
                }

                // A PrintersUpdate payload is handled whatever observable sent it.
                if (data != null && data instanceof PrintersUpdate) {
                    PrintersUpdate update = (PrintersUpdate) data;
                    printerUpdate(update);
                }

            }
        };

        if (mContext == null) {
            mContext = getActivity();
        }

        // A detached fragment with no activity drops the update.
        if (mContext != null) {
            mContext.runOnUiThread(updater);
        }
    }

    private void printerUpdate(final PrintersUpdate update) {
        Log.d(TAG, "::printerUpdate");
        // PRINTER_CHANGED re-applies the manager's current printer; PRINTER_STATUS_CHANGED only
        // writes the status string into the intent so that the OFFLINE check in togglePrintButton
        // sees it.
        switch (update.type) {

            case PRINTER_CHANGED:
                Bundle printer = mPrintersManager.getCurrentPrinter();
                Log.d(TAG, "update new printer is " + printer);
                // false means only the printer extras are swapped, and the job extras already in
                // the intent stay.
                onPrinterUpdate(printer, false);
                togglePrintButton();
                showSuggestion();

                break;

            case PRINTER_STATUS_CHANGED:
                PrinterStatus printerStatus = (PrinterStatus) update.obj;
                Log.d(TAG, "update printer status is " + printerStatus);
                mIntent.putExtra("com.hpeprint.intent.extra.PRINTER_STATUS", printerStatus.toString());
                togglePrintButton();
                break;

            default:

        }
    }

    /**
     * Compares the incoming printer with the last one seen and stores it; a different printer
     * rebuilds the intent extras, the job setup, the analytics, the preview and the menu, while
     * the same printer only refreshes the printer extras and the job setup.
     */
    private void onPrinterUpdate(final Bundle newPrinter, boolean printerExtrasInjected) {
        Log.d(TAG, "::onPrinterUpdate");
        boolean different = PrintersUtils.isDifferentPrinter(currentPrinterBundle, newPrinter);
        currentPrinterBundle = newPrinter;

        if (different) {
            Log.d(TAG, "PrintPreview::updateCapabilities original printer extras: "
                    + mIntent.getExtras());

            if (printerExtrasInjected) {
                Log.d(TAG, "PrintPreview::updateCapabilities replacing printer extras");
                // replaceExtras discards every existing extra, so the injected bundle from job
                // setup must carry the full job, not just the printer.
                mIntent.replaceExtras(newPrinter);
            } else {
                Log.d(TAG, "PrintPreview::updateCapabilities resetting printer extras");
                IntentUtils.replacePrinterExtras(mIntent, newPrinter);
            }

            IntelligentJobSetup.setup(mIntent, false);

            Log.d(TAG, "PrintPreview::updateCapabilities updated printer extras: "
                    + mIntent.getExtras());

            // Update capabilities of the preview display
            updateDimensions();
            // false tells the subclass this is a printer change, not the first setup.
            onEnvironmentChanged(false);

            if (mMenuManager != null) {
                mMenuManager.restartMenu(mIntent);
            }

        } else {

            // Same printer: the status and other printer fields are refreshed without redrawing
            // the preview.
            IntentUtils.replacePrinterExtras(mIntent, newPrinter);
            IntelligentJobSetup.setup(mIntent, false);
        }
    }

    /**
     * Marks the coachmarks of this screen as already shown.
     */
    private void saveCoachmarkState() {
        // Writes false under the screen's coachmark key; commit writes synchronously, so the flag
        // is stored before the coachmark returns.
        Log.d(TAG, "::saveCoachmarkState");
        SharedPreferences settings =
                EprintApplication.getAppContext().getSharedPreferences(getCoachmarksKey(),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = settings.edit();
        editor.putBoolean(getCoachmarksKey(), false);
        editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "::onDestroy");

        // Uses mContext, set in onAttach, because getActivity may already be detached here.
        ActivityLifeCycle.onDestroy(mContext);

        toggleHorizontalScroll(true);

        // The NFC busy flag is static, so clearing it here keeps a destroyed screen from blocking
        // tags on the next one.
        NfcHelper.setNfcPerformingTask(false);

        // Both observer registrations are removed so that the shared singletons stop calling back
        // into this destroyed fragment.
        mPrintersManager.deleteObserver(this);

        ConnectivityController.getInstance().deleteObserver(this);

        if ( mPrinterView != null ) {
            mPrinterView.destroy ();
            mPrinterView = null;
        }

        if (null!=croppedFileUris) {

            final int size = croppedFileUris.size();

            for ( int i=0; i<=size; i++ ) {
                Util.releaseUri(croppedFileUris,i);
            }
        }
    }

    /**
     * Calculates the proper margin for show the {@link FilePreviewAdapter}.
     *
     * @param screenWidth         The width of the screen.
     * @param pageWidth           The width of the print page.
     * @param lowerScaledPageSize The width of the side preview.
     * @return The proper margin
     */
    public int calculateAdapterMargin(final int screenWidth, final int pageWidth,
                                      final int lowerScaledPageSize) {
        // Half of the space left beside the page plus the side preview width; for example, screen
        // 1080, page 600 and side 100 give 480/2 + 100 = 340, and an odd difference such as 481
        // also gives 240 + 100 = 340 through integer division.
        Log.d(TAG, "::calculateAdapterMargin");
        int screenDiff = screenWidth - pageWidth;
        return ((screenDiff / 2) + lowerScaledPageSize);
    }

    /**
     * Returns FALSE if there is no original intent or its file type is invalid,
     * TRUE otherwise.
     */
    protected boolean processExternalIntent() {
        // Returns false only when the host has no original intent (or is not an
        // OriginalIntentHolder), or when the file type does not match; every other path, including
        // a pending printer lookup, returns true.
        Log.d(TAG, "::processExternalIntent");

        Intent originalIntent = null;
        Activity activity = getActivity();
        if (activity instanceof OriginalIntentHolder) {
            originalIntent = ((OriginalIntentHolder) getActivity()).getOriginalIntent();
        }

        if (originalIntent == null) {
            return false;
        }

        Bundle extras = originalIntent.getExtras();
        if (extras == null) {
            return true;
        }

        // Only the first URI in the data array decides the type check.
        ArrayList<Uri> bundleStereo = (ArrayList<Uri>) originalIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        if (bundleStereo == null) {
            return true;
        }

        if (bundleStereo.size() <= 0) {
            return true;
        }

        Uri subBundle = bundleStereo.get(0);
        String path = subBundle.getPath();
        if (path == null) {
            return true;
        }

        String ext = MimeType.fromPath(path);
        String type = originalIntent.getType();
        // A given type that does not contain the extension's MIME string closes the activity
        // through mDismissErrorDialog; a missing type or an unknown extension is not compared.
        if (ext != null && type != null && !type.contains(ext)) {
            UiUtils.showSimpleDialog(getActivity(), R.string.cOops,
                    getString(R.string.cErrorFileInvalid), mDismissErrorDialog);
            return false;
        } else {
            // A printer URI with the socket scheme whose host already matches the current
            // printer's net name needs nothing more; otherwise a local lookup by that host is
            // started and not awaited.
            Uri printer = extras.getParcelable("org.ralvino.intent.extra.PRINTER");
            if (printer == null) {
                return true;
            } else {
                final String host = printer.getHost();
                if (host == null) {
                    return true;
                } else {
                    final String scheme = printer.getScheme();
                    if (scheme != null && scheme.equalsIgnoreCase(SOCKET_SCHEME)) {
                        Bundle current = mPrintersManager.getCurrentPrinter();
                        if (current != null) {
                            String api = current.getString("org.ralvino.intent.extra.PRINTER_NET_NAME");
                            if (api != null && api.equals(host)) {
                                return true;
                            }
                        }
                        PrintersManager.findSingleLocalPrinter(EprintApplication.getAppContext(), host, false);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Timer task run when the NFC countdown ends, on the timer's thread, so UI work is posted back
     * to the UI thread.
     */
    class SendPrintJob extends TimerTask {
        private DialogFragment mDialog;

        public SendPrintJob(final DialogFragment fragmentDialog) {
            Log.d(TAG, "::SendPrintJob:SendPrintJob");

            mDialog = fragmentDialog;
        }

        @Override
        public void run() {

            Log.d(TAG,"::SendPrintJob:run");

            // In the background no job is sent; the flag makes onResume show a fresh countdown
            // instead.
            if (!ActivityLifeCycle.isRunning(getActivity())) {
                Log.w(TAG, "Not sending the print job since the app is running in background");
                mNeedsToRecreateSendingDialog = true;
            }else {

                Log.d(TAG, "Running a timetask to dismiss the dialog and perform the printing");

                if(mDialog != null) {
                    mDialog.dismiss();
                }

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        Log.d(TAG,"::SendPrintJob:run:run");

                        // Looks the button up again and clicks it, so the job goes through
                        // clickListener and printIt exactly as a manual press would.
                        Button btnPrint = (Button) getView().findViewById(R.id.preview_btn_print);
                        if (btnPrint != null) {
                            btnPrint.performClick();
                        }

                        // NFC state is released only after the click is posted, so a new tag
                        // cannot start a second send during the countdown.
                        NfcHelper.setNfcPerformingTask(false);

                        mNfcHelper.setOnPrinterSelectedListener(null);
                    }
                });
            }
        }

        @Override
        public boolean cancel() {
            Log.d(TAG,"::SendPrintJob:cancel");

            NfcHelper.setNfcPerformingTask(false);

            mNfcHelper.setOnPrinterSelectedListener(null);

            return super.cancel();
        }
    }

    /**
     * Handles all clicks on PrintPreview.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        // Clears any explicit component left by an earlier launch, so each branch below sets its
        // own target class.
        public void onClick(final View view) {
            Log.d(TAG, "::clickListener:onClick");
            mIntent.setComponent(null);
            switch (view.getId()) {
                case (R.id.preview_btn_print):
                    printIt();
                    break;
                case (R.id.preview_btn_settings):
                    // Attributes and traits are snapshotted before the settings screen can change
                    // them; the setup screen works on a clone with the job setup action.
                    lastExtraAttributes =
                            mIntent.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0);

                    lastPrinterTraits =
                            mIntent.getIntExtra("org.ralvino.intent.extra.PRINTER_TRAITS", 0);

                    Intent jobSetup = (Intent) mIntent.clone();
                    jobSetup.setAction("org.ralvino.intent.action.JOB_SETUP");
                    jobSetup.setClass(getActivity(), JobSetupActivity.class);
                    ActivityUtils.startActivityForResult(PrintPreview.this, jobSetup, JOB_SETUP_CODE);
                    break;
                case (R.id.txt_app_title):
                case (R.id.ic_arrow):
                    // Both the title and the arrow act as a back control and finish the host
                    // activity.
                    getActivity().finish();
                    break;
                case (R.id.preview_ctn_no_network):
                    // Tapping the suggestion panel only hides it, without the fade-out.
                    if (mSuggestion.getVisibility() == View.VISIBLE) {
                        mSuggestion.setVisibility(View.GONE);
                    }
                    break;
                case (R.id.preview_btn_edit):
                    // On the first edit the original URIs are normalized from the data array and
                    // stored in the intent, so later edits crop the originals rather than earlier
                    // crops.
                    ArrayList<Uri> bundleStereo =
                            (ArrayList<Uri>) mIntent
                                    .getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
                    ArrayList<Uri> originalArrayUri = mIntent
                            .getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY");
                    if (originalArrayUri == null) {
                        originalArrayUri = UriUtils.normalizeUris(bundleStereo, getActivity());
                        mIntent.putParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY",
                                originalArrayUri);
                    }
                    Intent intent = (Intent) mIntent.clone();
                    intent.setClass(getActivity(), CropImageActivity.class);
                    ViewPager viewPager =
                            (ViewPager) getView().findViewById(R.id.photos_preview_pager);
                    // The packed attributes also carry the media size passed to the crop screen; a
                    // null MediaSize leaves that extra out.
                    int attributes = mIntent.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0);


                    String filePath = null;

                    boolean error = false;

                    MediaSize mediaSize = MediaSize.fromInt(attributes);

                    try {

                        // The pager's current page index selects the file; a missing array, a
                        // missing pager or an out-of-range index is caught and turned into the
                        // error flag.
                        Uri fileUri = originalArrayUri.get(viewPager.getCurrentItem());
                        filePath = fileUri.getPath();

                    } catch (Exception e) {
                        error = true;
                    }

                    // The error dialog uses mDismissErrorDialog, so an invalid file closes the
                    // whole preview.
                    if (error || !FileUtils.isValidFile(filePath)) {
                        // Dialog: invalid file.
                        UiUtils.showSimpleErrorDialog(getActivity(),
                                getString(R.string.cErrorFileInvalid), mDismissErrorDialog);
                    } else {
                        // What I want to edit
                        intent.putExtra("image-path", filePath);

                        // Do not scale after crop
                        intent.putExtra("scale", false);

                        intent.putExtra("return-data", true);
                        // The crop screen is asked for a minimum crop of 150 by 150 and to return
                        // the data, with no scaling after the crop.
                        intent.putExtra("minimumX", 150);
                        intent.putExtra("minimumY", 150);

                        if (mediaSize != null) {
                            intent.putExtra("media-size", mediaSize.toString());
                        }

                        // Results come back under GET_CROPPED_IMG_REQUEST, which onActivityResult
                        // here logs as unexpected unless a subclass handles it first.
                        ActivityUtils.startActivityForResult(PrintPreview.this, intent,
                                GET_CROPPED_IMG_REQUEST);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only on a tablet hosted by EprintTabletMainActivity: every layout pass while the flag is up
     * scrolls the host right, and the first one starts a one-second timer that lowers the flag.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if ((!UiUtils.isPhone() && mContext instanceof EprintTabletMainActivity)) {
                if (mNeedsToScrollRight) {
                    //Scroll to the right!
                    ((EprintTabletMainActivity) mContext).scrollRight();
                    // The lock object keeps later layout passes from starting extra timer threads
                    // while one is pending.
                    if (mLockObject == null) {
                        mLockObject = new Object();
                        new WaitScrolls().start();
                    }
                }
            }
        }

        class WaitScrolls extends Thread {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.i(TAG, "InterruptedException trying to sleep");
                } finally { // Allow the next scroll
                    // Runs in finally, so even an interrupted sleep lowers the flag and allows the
                    // next scrollRight request.
                    mNeedsToScrollRight = false;
                    mLockObject = null;
                }
            }
        }
    };

    @Override
    public void setCustomLayoutParams(ViewGroup.LayoutParams customLayoutParams) {
        Log.d(TAG, "::setCustomLayoutParams");
        this.customLayoutParams = customLayoutParams;
    }

    @Override
    public void resizeFragmentSize() {
        Log.d(TAG, "::resizeFragmentSize");
        View container = getView();
        // Without stored params or a root view the size is left unchanged.
        if (customLayoutParams != null && container != null) {
            container.setLayoutParams(customLayoutParams);
        }
    }

    public void scrollRight(){
        Log.d(TAG, "::scrollRight");

        //wait until everything is inflated!
        if (mLayoutView != null) {
            // The scroll is deferred to the next global layout pass, so it happens after the
            // layout is inflated; without mLayoutView the request is ignored.
            mNeedsToScrollRight = true;
            mLayoutView.getViewTreeObserver().addOnGlobalLayoutListener(globalListener);
        }
    }

}
