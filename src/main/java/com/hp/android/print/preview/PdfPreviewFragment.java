/*
 * Shows a swipeable preview of a PDF through a native preview handle, with a page counter, an
 * optional thumbnail strip and a print button. onEnvironmentChanged reads the URI list from the
 * fragment arguments, wires the views through setupViewControls and opens the first URI with
 * openDocument, which sets the page range and installs the pager adapters. The pager adapter is
 * given this fragment, and fillingPrintPreviewView renders one page position, scaled to the
 * measured pager height and framed for the selected printer and media. Failures go through
 * setErrorState, whose dialog leaves the screen when dismissed. Layout, pre-draw and keyboard
 * listeners rerun setup after a rotation or a keyboard change, and a preview job already in the
 * intent is kept only while the printer and job attributes still match their first values.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.job.CloudRenderService;
import com.hp.android.print.job.IntelligentJobSetup;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.preview.menu.MenuManagerDocument;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.UriUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.cloud.data.job.PreviewJob;
import com.hp.eprint.local.operation.wprint.WPrintConnection;
import com.hp.eprint.printer.data.ColorMode;
import com.hp.eprint.printer.data.MarginType;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.OrientationType;
import com.hp.eprint.utils.UriException;
import com.hp.eprint.views.CustomViewPager;
import com.hp.mobileprint.jni.PDFPreviewJNI;

import java.util.ArrayList;
import java.util.Random;

/**
 * Fragments with a pdf preview pager which can select other types
 * of formats might extend from this fragment.
 * 
 */
public class PdfPreviewFragment extends PrintPreview implements PrintPreviewView.PrintPreviewViewObserver {

    /**
     * Key returned by getCoachmarksKey, so the first-run coachmarks for this screen are tracked
     * apart from other preview screens.
     */
    public static final String SHOW_COACHMARK_SCREEN_PDF = "SHOW_COACHMARK_PDF";

    private static final String TAG = PdfPreviewFragment.class.getName();

    /**
     * Dialog Ids
     */

    private static final int PASSWORD_DIALOG = 1636;
    /**
     * Each dialog id is handled by one case in showDialog; setErrorState maps error states onto
     * these ids.
     */
    private static final int SDCARD_ERROR_DIALOG = 1637;
    private static final int FILE_NOT_FOUND_DIALOG = 1638;
    private static final int FILE_INVALID_DIALOG = 1639;
    private static final int UNABLE_TO_LOAD_IMAGE_DIALOG = 1640;
    private static final int INVALID_PDF_FILE_DIALOG = 1641;

    /**
     * Error Codes
     */
    private static final int WPRINT_PDF_GENERAL_FAILURE = 2;
    /**
     * Result codes from the native openFile call, matched in openDocument; any other non-zero code
     * is treated as a corrupted document.
     */
    private static final int WPRINT_PDF_NO_PRINT_PERMISSION = 5001;
    private static final int WPRINT_PDF_INVALID_PAGE_COUNT = 5002;
    /** PDF is a password protected document. */
    private static final int WPRINT_PDF_PASSWORD_PROTECTED = 5003;

    /**
     * Error state
     */
    private ErrorState mErrorState = ErrorState.NONE;

    /**
     * View references that setupViewControls looks up from the inflated layout; setErrorState
     * hides the controls and the page-number container on a fatal error.
     */
    private View mControls;
    private TextView mTotalPage;
    private TextView mCurrentPage;
    private View mPageInfoCtn;

    // Dialog data
    private AlertDialog mActiveAlertDialog = null;

    /**
     * The main page pager and its adapter; cleanUpInstance detaches the adapter and nulls the
     * pager, and setupViewControls finds it again after a rotation.
     */
    private PdfPagerAdapter mPdfPagerAdapter = null;
    private CustomViewPager mPdfViewPager = null;
    /**
     * Native preview handle, taken from the print connection on the first openDocument and reused
     * afterwards; isPDFOpened records whether closeFile still has to be called on it.
     */
    private PDFPreviewJNI mPDFPreviewJNI = null;
    private boolean isPDFOpened = false;
    /**
     * Page range of the open document; openDocument and closeDocument reset it to null, and the
     * page listeners check it before reading its length.
     */
    private PageRange pageRange;
    private PdfThumbnailAdapter mThumbnailPdfAdapter;
    private CustomViewPager mThumbnailPdfPager;
    /**
     * When true, the next onPaperSizeChanged recomputes the pager page margin; rotation, keyboard
     * close and a returned activity result set it again.
     */
    private boolean calculatePagerPadding = true;

    /**
     * Number of thumbnails shown at once; it drives thumbnail swipe enabling in openDocument and
     * the strip scrolling in onPageSelected.
     */
    private static final int THUMBNAILS_VISIBLE = 4;

    public final static int DEFAULT_OFFSCREEN_PAGE_LIMIT = 3;
    private static final int DEFAULT_OFFSCREEN_THUMBNAIL_LIMIT = 2;

    private Uri mDocumentUri;
    /**
     * Source of the random suffix added by getTagName.
     */
    Random randomNumber = new Random();

    // For printer change
    private boolean mAlreadyHasPrintJob;
    private Uri mOriginalPrinterUri;
    private int mOriginalJobAttributes;
    /**
     * Height of the page pager in pixels, 0 until loadPreviewListener measures it;
     * fillingPrintPreviewView draws nothing while it is 0.
     */
    private int mPagerHeight;
    /**
     * Set by onConfigurationChanged so the pre-draw listener reloads the environment once;
     * onEnvironmentChanged reads it to dismiss the previous dialog first.
     */
    private boolean mReloadEnvironmentAfterRotate = false;

    /**
     * Zero-based index of the page shown in the pager, restored by loadPreviewListener after each
     * reload.
     */
    protected int mCurrentIndex = 0;

    /**
     * Default media size for documents
     */
    private static final MediaSize DEFAULT_MEDIA_SIZE_DOCS = MediaSize.LETTER;
    /**
     * Static, so it is shared by every instance; true when at least one document URI lies outside
     * the app cache directory, and it decides whether an unmounted storage message is shown.
     */
    private static boolean sExternalFiles = false;

    /**
     * Each call appends a fresh random int, so two calls on the same instance usually give
     * different tags.
     */
    public String getTagName() {
        return TAG + randomNumber.nextInt();
    }

    /**
     * Tears down both pagers before closing the document: views are removed and the adapter
     * detached, then the old adapter is notified so it drops its pages.
     */
    public void cleanUpInstance() {
        Log.d(TAG, "::cleanUpInstance");
        if (mPdfViewPager != null) {
            PagerAdapter adapter = mPdfViewPager.getAdapter();
            if (adapter != null) {
                mPdfViewPager.removeAllViews();
                mPdfViewPager.setAdapter(null);
                adapter.notifyDataSetChanged();
            }
        }
        // The pager is nulled even when it had no adapter; setupViewControls must run again before
        // any page can be shown.
        mPdfViewPager = null;

        if (mThumbnailPdfPager != null) {
            PagerAdapter adapter = mThumbnailPdfPager.getAdapter();
            if (adapter != null) {
                mThumbnailPdfPager.removeAllViews();
                mThumbnailPdfPager.setAdapter(null);
                adapter.notifyDataSetChanged();
            }
        }
        mThumbnailPdfPager = null;

        // Runs last so the native file is closed only after no adapter can ask it for pages.
        closeDocument();
    }

    /**
     * Stores the URI list and the original file name in the arguments, where onEnvironmentChanged
     * and the print click listener read them back; the remote-printer flag is not stored.
     */
    public static PdfPreviewFragment newInstance(ArrayList<Uri> listOfUris, boolean isCurrentPrinterRemote, String originalFilename) {
        Log.d(TAG, "::newInstance:1");
        Bundle args = new Bundle();
        args.putParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY", listOfUris);
        args.putString("org.ralvino.intent.ORIGINAL_FILE_URI", originalFilename);

        PdfPreviewFragment fragment = new PdfPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the other factory but without an original file name, so onEnvironmentChanged reads
     * null for it.
     */
    public static PdfPreviewFragment newInstance(ArrayList<Uri> listOfUris) {
        Log.d(TAG, "::newInstance:2");
        Bundle args = new Bundle();
        args.putParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY", listOfUris);
        PdfPreviewFragment fragment = new PdfPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "::onCreateView");
        final int resLayout = R.layout.pdf_preview;
        // The layout is inflated without attaching it; custom layout parameters from the parent
        // class replace the inflated ones when present.
        mLayoutView = inflater.inflate(resLayout, container, false);
        if (customLayoutParams != null) {
            mLayoutView.setLayoutParams(customLayoutParams);
        }
        scrollRight();

        return mLayoutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "::onActivityCreated");
        // The document menu manager is created only on non-phone devices and receives the preview
        // handle as it stands at this point.
        if ((mLayoutView != null) && !UiUtils.isPhone()) {
            mMenuManager = new MenuManagerDocument(this, mContext, mLayoutView);
            ((MenuManagerDocument) mMenuManager).setPDFPreviewJNI(mPDFPreviewJNI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "::onSaveInstanceState");
    }

    @Override
    protected void onEnvironmentChanged(boolean reset) {
        Log.d(TAG, "::onEnvironmentChanged");

        // After a rotation the dialog shown by the previous setup is dismissed before setup runs
        // again and may show a new one.
        if (mReloadEnvironmentAfterRotate && ((mActiveAlertDialog != null))) {
            mActiveAlertDialog.dismiss();
        }

        // Check the activity is good
        Activity activity = mContext;
        if (activity == null) {
            final String msg = "Unable to get the activity instance";
            Log.e(TAG, msg);
        }

        Bundle bundle = getArguments();
        // processExternalIntent is evaluated only when mAppLaunched is false; on non-phone devices
        // the setup always runs.
        if (mAppLaunched || processExternalIntent() || !UiUtils.isPhone()) {

            ArrayList<Uri> listOfUris = bundle.getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");
            String originalFileName = bundle.getString("org.ralvino.intent.ORIGINAL_FILE_URI");
            String cachePath = activity.getCacheDir().getPath();

            if (listOfUris != null) {
                // The loop stops at the first URI whose path does not contain the cache path, so
                // the flag ends true when any URI is outside the cache; with a null or empty list
                // the previous static value stays.
                for (Uri uri : listOfUris) {
                    sExternalFiles = !uri.getPath().contains(cachePath);
                    if (sExternalFiles) {
                        break;
                    }
                }
            }

            // Views are wired before the URI checks so that setErrorState, called below, has views
            // to hide.
            setupViewControls();

            // A missing list, an empty list or a null first entry all count as no document.
            if ((listOfUris == null) || listOfUris.isEmpty() || (listOfUris.get(0) == null)) {
                if (sExternalFiles && !ExternalStorageStateOverseer.isExternalStorageMounted()) {
                    // Private files doesn't show toast since files are not
                    // accessible
                    FileUtils.showPreviewNoSdCardMessage(mIntent, activity);
                } else {
                    // With storage mounted the URIs are simply unusable, so the invalid-file
                    // dialog is shown; with cache-only files and storage unmounted, only the log
                    // entry is written.
                    if (ExternalStorageStateOverseer.isExternalStorageMounted()) {
                        showDialog(FILE_INVALID_DIALOG);
                    }
                    final String msg = "Something went wrong with this intent";
                    Log.e(TAG, msg);
                }

            } else {
                // The thumbnail strip is shown only in portrait; openDocument also creates its
                // adapter only in portrait on non-phone devices.
                if (UiUtils.isOrientationPortrait()) {
                    showThumbnailPdfPager();
                } else {
                    hideThumbnailPdfPager();
                }

                mIntent.setType(MimeType.PDF.toString());
                // The attributes read after job setup become the baseline that onActivityResult
                // compares against to decide whether pages must be redrawn.
                IntelligentJobSetup.setup(mIntent, reset);
                lastExtraAttributes = mIntent.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0);
                mDocumentUri = listOfUris.get(0);

                try {
                    // Only file URIs are checked; an extension that maps to no known MIME type
                    // moves to the invalid-format error before the open is attempted.
                    if (UriUtils.isFile(mDocumentUri)) {
                        String fileName = UriUtils.extractFileName(mDocumentUri);
                        String extension = FileUtils.extractFileExtension(fileName);

                        // We verify if this is a valid format extension
                        MimeType mime = MimeType.fromExtension(extension);

                        if (mime == null) {
                            /*
                             * If the file extension is not valid that means the file is different than the original, So
                             * this is corrupted or we are trying to read a file not supported as PDF.
                             */
                            setErrorState(ErrorState.INVALID_FILE_FORMAT);
                        }
                    }
                } catch (UriException exc) {
                    Log.e(TAG, "Error reading intent uri.", exc);
                }
                // The print button is wired before openDocument so its enabled state reflects an
                // error state set above.
                mPrintBtn.setOnClickListener(mPrintClickListener);
                togglePrintButton();

                // Only the first URI is opened; coachmarks and the existing-job snapshot are taken
                // only after a successful open.
                boolean isOpened = openDocument(mDocumentUri, originalFileName);
                if (isOpened) {
                    showCoachmarksOnFirstRun();

                    // The printer and attributes recorded here are the reference that
                    // useExistingPrintPreviewJob compares against when printing or when the
                    // fragment is destroyed.
                    mAlreadyHasPrintJob =
                            (mIntent.getStringExtra(PreviewJob.EXTRA_PRINT_JOB_START_URI) != null);
                    if (mAlreadyHasPrintJob) {
                        mOriginalPrinterUri = mIntent.getParcelableExtra("org.ralvino.intent.extra.PRINTER");
                        mOriginalJobAttributes = mIntent.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "::onConfigurationChanged");
        // The old pagers and the native file are released here; the pre-draw listener rebuilds
        // them once the new layout is about to draw.
        cleanUpInstance();

        calculatePagerPadding = true;
        mReloadEnvironmentAfterRotate = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "::onResume");


        // When no URI was set, the first entry of the intent data array is used, or the intent
        // data when that extra is missing.
        if (mDocumentUri == null) {
            Log.d(TAG, "Document Uri is null");
            ArrayList<Uri> listOfUris = mIntent.getExtras().getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");
            if (listOfUris != null) {
                mDocumentUri = listOfUris.get(0);
                Log.d(TAG, "Getting from extraDataArray " + mDocumentUri);
            } else {
                mDocumentUri = mIntent.getData();
                Log.d(TAG, "Getting from mDocumentUri "  + mDocumentUri);
            }
        }

        // An existing error state also takes this branch, so an earlier error is not replaced by
        // the storage error below.
        if ( (mDocumentUri != null && FileUtils.isValidFile(mDocumentUri.getPath()))
                || mErrorState != ErrorState.NONE) {
            if (sExternalFiles && !ExternalStorageStateOverseer.isExternalStorageMounted()) {
                Log.d(TAG, "SDCard error message");
                Log.d(TAG, "Unmonted external storage");
                // Private files doesn't show toast since files are not
                // accessible
                FileUtils.showPreviewNoSdCardMessage(mIntent, getActivity());
            }

            Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_SINGLE);
            getActivity().startService(intent);

            // Deliver NDEF intent.
            Intent ndefIntent = getIntent().getParcelableExtra("com.hpeprint.intent.extra.NFC_INTENT");
            if (ndefIntent != null) {
                NfcHelper.setNfcPerformingTask(false);
                onNewIntent(ndefIntent);
                mIntent.removeExtra("com.hpeprint.intent.extra.NFC_INTENT");
            } else {
                // Otherwise a pending NFC intent held statically by the render activity is passed
                // to the parent class and cleared.
                if (RenderPreviewActivity.nfcIntent != null) {
                    super.onNewIntent(RenderPreviewActivity.nfcIntent);
                    RenderPreviewActivity.nfcIntent = null;
                }
            }

        } else {
            Log.d(TAG, "SDCard error message");
            Log.d(TAG, "Document URI: " + (mDocumentUri != null ? mDocumentUri.getPath() : null));
            Log.d(TAG, "Is Valid File: " + (mDocumentUri != null && FileUtils.isValidFile(mDocumentUri.getPath())));

            Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_SDCARD);
            getActivity().startService(intent);

            // A missing or invalid file ends here, which is non-recoverable only if the error
            // state says so; the dialog then closes the screen on dismissal.
            setErrorState(ErrorState.DOCUMENT_CORRUPTED);
        }
    }

    @Override
    protected void setupViewControls() {
        super.setupViewControls();
        Log.d(TAG, "::setupViewControls");

        // Without an activity or a view nothing is wired, and the pager fields keep their previous
        // values.
        Activity activity = getActivity();
        if (activity == null) {
            Log.i(TAG, "Unable to get the activity");
        } else {
            View view = getView();
            if (view == null) {
                Log.i(TAG, "Unable to get the view");
            } else {
                mControls = view.findViewById(R.id.preview_ctn_controls);
                mPageInfoCtn = view.findViewById(R.id.preview_ctn_page_number);
                mTotalPage = (TextView) view.findViewById(R.id.preview_doc_lbl_total_page);
                mCurrentPage = (TextView) view.findViewById(R.id.preview_doc_lbl_current_page);
                mPdfViewPager = (CustomViewPager) view.findViewById(R.id.pdf_preview_pager);
                // Both pagers are told which horizontal scroll container in the activity to
                // coordinate with, by its view id.
                mPdfViewPager.setHorizontalScroll(getActivity(), R.id.home_screen_hsv_scroll_main);
                mThumbnailPdfPager =
                        (CustomViewPager) view.findViewById(R.id.pdf_preview_pager_thumbnail);

                if (mThumbnailPdfPager != null) {
                    mThumbnailPdfPager.setHorizontalScroll(getActivity(), R.id.home_screen_hsv_scroll_main);
                }

                // The keyboard listener stays registered until onDestroyView; the pre-draw
                // listener removes itself after a post-rotation reload.
                view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardChangeListener);
                view.getViewTreeObserver().addOnPreDrawListener(onPredrawListener);

                // The height is reset so pages are not drawn until loadPreviewListener measures
                // the pager again.
                mPagerHeight = 0;
                mPdfViewPager.getViewTreeObserver().addOnGlobalLayoutListener(loadPreviewListener);

                activity.setResult(Activity.RESULT_OK);
            }
        }
    }

    /**
     * Showing the selected dialog
     * 
     * @param id
     */
    private void showDialog(final int id) {
        Log.d(TAG, "::showDialog");
        // Dialogs need an attached fragment for getActivity and getString, so the request is
        // dropped when detached.
        if (!isAdded()) {
            Log.d(TAG, "Ignoring dialog since the fragment is not attached.");
        } else {

            // Each case starts an analytics page-tracking service first and then keeps the dialog
            // in mActiveAlertDialog so a later rotation can dismiss it; all share the dismissal
            // listener that leaves the screen.
            switch (id) {
                case FILE_INVALID_DIALOG: {
                    Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_INVALID);
                    getActivity().startService(intent);

                    mActiveAlertDialog =
                            UiUtils.showSimpleDialog(getActivity(), R.string.cOops,
                                    getString(R.string.cErrorFileInvalid), mDismissErrorDialog);
                }
                    break;
                case FILE_NOT_FOUND_DIALOG: {
                    Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_UNAVAILABLE);
                    getActivity().startService(intent);

                    mActiveAlertDialog =
                            UiUtils.showSimpleDialog(getActivity(), R.string.cOops,
                                    getString(R.string.cErrorFileNotAvailable), mDismissErrorDialog);
                }
                    break;
                case SDCARD_ERROR_DIALOG: {
                    Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_SDCARD);
                    getActivity().startService(intent);

                    mActiveAlertDialog =
                            UiUtils.showSimpleDialog(getActivity(), R.string.cOops, getString(R.string.cErrorSdcard),
                                    mDismissErrorDialog);
                }
                    break;
                case PASSWORD_DIALOG: {
                    Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_NOTPRINTABLE);
                    getActivity().startService(intent);

                    mActiveAlertDialog =
                            UiUtils.showSimpleDialog(getActivity(), R.string.cOops,
                                    getString(R.string.cErrorFileNotPrintable), mDismissErrorDialog);
                }
                    break;
                case UNABLE_TO_LOAD_IMAGE_DIALOG: {
                    Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_UNABLE_TO_LOAD_IMAGE);
                    getActivity().startService(intent);

                    mActiveAlertDialog =
                            UiUtils.showSimpleDialog(getActivity(), R.string.cOops,
                                    getString(R.string.cErrorLoadPreviewImage), mDismissErrorDialog);
                }
                    break;
                // Tracked as an invalid-file page but shown with the not-printable message.
                case INVALID_PDF_FILE_DIALOG: {
                    Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_INVALID);
                    getActivity().startService(intent);

                    mActiveAlertDialog =
                            UiUtils.showSimpleDialog(getActivity(), R.string.cOops,
                                    getString(R.string.cErrorFileNotPrintable), mDismissErrorDialog);
                }
                    break;
            }
        }
    }

    /**
     * Moving to an error state.
     */
    protected void setErrorState(final ErrorState errorState) {
        Log.d(TAG, "::setErrorState: " + errorState.name());
        // The state is recorded even when recoverable; only non-recoverable states show a dialog
        // and hide the preview.
        mErrorState = errorState;
        if (!mErrorState.IS_RECOVERABLE) {
            switch (errorState) {
                // All password and permission states share the not-printable dialog, and both
                // corrupted and wrong-format documents share the invalid-file dialog.
                case REQUEST_PASSWORD:
                case WRONG_PASSWORD:
                case WRONG_PASSWORD_FINAL:
                case DEVICE_NOT_ACTIVATED:
                case NOT_PRINTABLE:
                    showDialog(PASSWORD_DIALOG);
                    break;
                case DOCUMENT_CORRUPTED:
                    showDialog(FILE_INVALID_DIALOG);
                    break;
                case INVALID_FILE_FORMAT:
                    showDialog(FILE_INVALID_DIALOG);
                    break;
                case FILE_MISSING:
                    showDialog(FILE_NOT_FOUND_DIALOG);
                    break;
                case SDCARD_UNMOUNTED:
                    showDialog(SDCARD_ERROR_DIALOG);
                    break;
                case UNABLE_TO_LOAD_IMAGE:
                    showDialog(UNABLE_TO_LOAD_IMAGE_DIALOG);
                    break;
                case INVALID_PDF_FILE:
                    showDialog(INVALID_PDF_FILE_DIALOG);
                    break;
                // NONE returns before the views are hidden.
                case NONE:
                    return;
            }

            // Hides the pager, thumbnails, page counter and controls so only the dialog remains.
            mPdfViewPager.setVisibility(View.GONE);
            hideThumbnailPdfPager();
            mPageInfoCtn.setVisibility(View.GONE);
            mControls.setVisibility(View.GONE);
        }
    }

    /**
     * Null-safe because some layouts have no thumbnail pager.
     */
    public void hideThumbnailPdfPager() {
        Log.d(TAG, "::hideThumbnailPdfPager");
        if (mThumbnailPdfPager != null) {
            mThumbnailPdfPager.setVisibility(View.GONE);
        }
    }

    public void showThumbnailPdfPager() {
        Log.d(TAG, "::showThumbnailPdfPager");
        if (mThumbnailPdfPager != null) {
            mThumbnailPdfPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a new document based on the URI provided. If a previous document was open it's closed.
     */
    private boolean openDocument(final Uri mDocumentUri, String originalFileName) {
        // The parameter shadows the field of the same name; the metadata fallback below reads the
        // field, which onEnvironmentChanged sets to this same URI before the call.
        Log.d(TAG, "::openDocument: " + mDocumentUri + ", " + originalFileName);
        boolean success = false;
        final String uriString = mDocumentUri.toString();

        // The handle is fetched only once; a later call reuses it and first closes any file that
        // is still open.
        if (mPDFPreviewJNI == null) {
            mPDFPreviewJNI = WPrintConnection.getConnection().getPDFPreviewJNI();
        } else {
            closeDocument();
        }

        // Open the file
        final long code = mPDFPreviewJNI.openFile(mDocumentUri);
        // Any non-zero code is a failure: password-protected and no-permission files become the
        // invalid-PDF state, every other code becomes the corrupted state.
        if (code != 0) {
            Log.e(TAG, "Failed to open PDF (" + code + "): " + uriString);
            switch ((int) code) {
                case WPRINT_PDF_PASSWORD_PROTECTED:
                    setErrorState(ErrorState.INVALID_PDF_FILE);
                    break;
                case WPRINT_PDF_NO_PRINT_PERMISSION:
                    setErrorState(ErrorState.INVALID_PDF_FILE);
                    break;
                case WPRINT_PDF_INVALID_PAGE_COUNT:
                    setErrorState(ErrorState.DOCUMENT_CORRUPTED);
                    break;
                case WPRINT_PDF_GENERAL_FAILURE:
                    setErrorState(ErrorState.DOCUMENT_CORRUPTED);
                    break;
                default:
                    setErrorState(ErrorState.DOCUMENT_CORRUPTED);
                    break; // Might not handle this, but just in case its here...
            }
            isPDFOpened = false;
            pageRange = null;

        } else {
            isPDFOpened = true;
            // A document that opens but reports zero or fewer pages is closed again and treated as
            // corrupted.
            int countPages = mPDFPreviewJNI.getCountPages();
            if (countPages <= 0) {
                Log.e(TAG, "Unexpected empty PDF: " + uriString);
                closeDocument();
                setErrorState(ErrorState.DOCUMENT_CORRUPTED);
            } else {
                success = true;
                // The range is built from the page count only when none exists; closeDocument and
                // a failed open clear it, so a new document gets a range of its own size.
                if (pageRange == null) {
                    pageRange = new PageRange(countPages);
                }

                ArrayList<Bundle> filesMetadata =
                        mIntent.getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
                Bundle fileMetadata;

                // When the intent already carries file metadata, only the total page count of its
                // first entry is updated; otherwise metadata is built from the URI and stored as a
                // one-entry list.
                if (filesMetadata != null && filesMetadata.size() > 0) {
                    fileMetadata = filesMetadata.get(0);
                    fileMetadata.putInt("com.hpeprint.intent.extra.FILE_METADATA_TOTAL_PAGES", pageRange.length());
                } else {
                    fileMetadata = UriUtils.loadMetadata(this.mDocumentUri, pageRange.length(), originalFileName);
                    ArrayList<Bundle> newFileMetadata = new ArrayList<Bundle>();
                    newFileMetadata.add(fileMetadata);
                    mIntent.putParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY", newFileMetadata);
                }

                // The adapter gets this fragment and the page range; offscreen limit 3 keeps up to
                // three pages on each side of the current one alive.
                mPdfPagerAdapter = new PdfPagerAdapter(getActivity(), pageRange, this);
                mPdfViewPager.setAdapter(mPdfPagerAdapter);
                mPdfViewPager.setOffscreenPageLimit(DEFAULT_OFFSCREEN_PAGE_LIMIT);
                mPdfViewPager.setOnPageChangeListener(mOnPageChangeListener);
                mPdfViewPager.invalidate();

                // The thumbnail strip is built only for portrait on non-phone devices, matching
                // the checks in onPageSelected.
                if ((UiUtils.isOrientationPortrait()) && (!UiUtils.isPhone())) {

                    mThumbnailPdfAdapter = new PdfThumbnailAdapter(getActivity(), pageRange, mPDFPreviewJNI);
                    mThumbnailPdfAdapter.setVisiblePages(THUMBNAILS_VISIBLE);
                    mThumbnailPdfAdapter.setOnThumbnailSelect(onSelectThumbnail);

                    // With four or fewer pages every thumbnail fits at once, so swiping the strip
                    // is turned off.
                    if (pageRange.length() <= THUMBNAILS_VISIBLE) {
                        mThumbnailPdfPager.setSwipeEnabled(false);
                    }

                    if (mThumbnailPdfPager != null) {
                        mThumbnailPdfPager.setOffscreenPageLimit(DEFAULT_OFFSCREEN_THUMBNAIL_LIMIT);
                        mThumbnailPdfPager.setAdapter(mThumbnailPdfAdapter);
                    }

                }

            }
        }

        return success;
    }

    public void closeDocument() {
        Log.d(TAG, "::closeDocument");
        // The native file is closed only when one is open, so repeated calls are harmless; the
        // page range is cleared with it.
        if (mPDFPreviewJNI != null && isPDFOpened) {
            Log.d(TAG, "Closing PDF file");
            mPDFPreviewJNI.closeFile();

            pageRange = null;
            isPDFOpened = false;
        }
    }

    /**
     * Writes the two counter labels; callers pass a one-based page number.
     */
    private void updatePages(int pageNumber, int totalPages) {
        Log.d(TAG, "::updatePages: " + pageNumber + ", " + totalPages);
        mTotalPage.setText(String.valueOf(totalPages));
        mCurrentPage.setText(String.valueOf(pageNumber));
    }

    @Override
    protected boolean getPrintButtonState() {
        // Printing is allowed only while no error state, recoverable or not, is recorded.
        return mErrorState == ErrorState.NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "::onActivityResult");
        if ((mPdfViewPager != null) && (data != null)) {
            // Pages are redrawn only when the returned job attributes differ from the last ones
            // seen, and the new value becomes the baseline.
            if (lastExtraAttributes != data.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0)) {
                mPdfViewPager.getAdapter().notifyDataSetChanged();
                mPdfViewPager.invalidate();
                lastExtraAttributes = data.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0);
            }
        }

        // The page margin is recomputed on every return, whether or not the attributes changed.
        calculatePagerPadding = true;
    }

    /**
     * Asks the render service to cancel the preview job identified by the start URI in the intent.
     */
    private void discardPrintPreviewJob() {
        Log.d(TAG, "::discardPrintPreviewJob");
        Intent cancelPpIntent = new Intent(getActivity(), CloudRenderService.class);
        cancelPpIntent.setAction(CloudRenderService.ACTION_CANCEL_PRINT_PREVIEW_JOB);
        cancelPpIntent.putExtra(PreviewJob.EXTRA_PRINT_JOB_START_URI,
                mIntent.getStringExtra(PreviewJob.EXTRA_PRINT_JOB_START_URI));
        getActivity().startService(cancelPpIntent);
    }

    /**
     * Null printer URIs compare as empty strings, so two null URIs match; e.g. original and
     * selected both null with attributes 5 and 5 give true, while attributes 5 and 7 give false.
     */
    private boolean useExistingPrintPreviewJob() {
        Log.d(TAG, "::useExistingPrintPreviewJob");
        boolean rv = false;
        Uri selectedPrinterUri = mIntent.getParcelableExtra("org.ralvino.intent.extra.PRINTER");
        String originalPrinterUri = mOriginalPrinterUri != null ? mOriginalPrinterUri.toString() : "";
        String selectedPrinter = selectedPrinterUri != null ? selectedPrinterUri.toString() : "";
        int selectedJobAttributes = mIntent.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0);

        if (originalPrinterUri.equals(selectedPrinter) && mOriginalJobAttributes == selectedJobAttributes) {
            rv = true;
        }

        return rv;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "::onDestroy");

        // Close the PDF document.
        cleanUpInstance();
        // The document is closed first; the earlier preview job is cancelled only when the printer
        // or attributes no longer match its original values.
        if (mAlreadyHasPrintJob && (!useExistingPrintPreviewJob())) {
            discardPrintPreviewJob();
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "::onDestroyView");

        // Only the keyboard listener is removed here, before the parent class tears the view down.
        if (getView() != null) {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(keyboardChangeListener);
        }

        super.onDestroyView();
    }

    @Override
    protected String getCoachmarksKey() {
        Log.d(TAG, "::getCoachmarksKey");
        return SHOW_COACHMARK_SCREEN_PDF;
    }

    /**
     * Registers this fragment as the view observer, then renders the page at the given position
     * into a bitmap and sets up the print framing for the printer and media in the intent extras.
     */
    public void fillingPrintPreviewView(PrintPreviewView printPreviewView, int position) {
        Log.d(TAG, "::fillingPrintPreviewView: " + position);
        // adding the observer for the super view
        printPreviewView.setObserver(this);

        Bundle preferences = mIntent.getExtras();
        Log.d(TAG, "Printer bundle: " + UiUtils.bundleToString(preferences));
        Bitmap bitmap = null;

        try {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            //pager not measured yet
            if (mPagerHeight == 0) {
                return ;
            }

            float ratio = 1.0f;

            // Moving to the requested page
            mPDFPreviewJNI.gotoPage(position);

            // Scaling the page down so it fits in the pager height
            if (mPDFPreviewJNI.getPageHeight() > mPagerHeight) {
                // Integer math keeps two decimals, rounded down: pager height 600 and page height
                // 1100 give 60000 / 1100 = 54, so ratio 0.54 and a drawn height of 594, never
                // above the pager.
                ratio = ((mPagerHeight * 100) / mPDFPreviewJNI.getPageHeight()) / 100f;
            }

            final int pdfImageHeight = (int) (mPDFPreviewJNI.getPageHeight() * ratio);
            final int pdfImageWidth = (int) (mPDFPreviewJNI.getPageWidth() * ratio);

            Log.d(TAG, "PDF Measures: width=" + pdfImageWidth + ", height=" + pdfImageHeight);
            // Any allocation or render failure marks the view as failed and moves to the
            // unable-to-load state; nothing below runs.
            bitmap = Bitmap.createBitmap(pdfImageWidth, pdfImageHeight, Bitmap.Config.ARGB_8888);

            mPDFPreviewJNI.drawPage(bitmap, pdfImageWidth, pdfImageHeight, 0, 0, pdfImageWidth, pdfImageHeight);
        } catch (OutOfMemoryError exc) {
            Log.e(TAG, "Failed to allocate PDF page!");
            printPreviewView.setFailedToLoadImage();
            setErrorState(ErrorState.UNABLE_TO_LOAD_IMAGE);
            return;
        } catch (Exception exc) {
            Log.e(TAG, "Other exception", exc);
            printPreviewView.setFailedToLoadImage();
            setErrorState(ErrorState.UNABLE_TO_LOAD_IMAGE);
            return;
        }

        printPreviewView.setPDFBitmap(bitmap);
        printPreviewView.setPage(position);

        // Cloud and local categories both count as wprint printers; any other or missing category
        // is handled by the last branch.
        String printerCategory = preferences.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
        boolean isCloudPrinter = false;
        boolean isLocalPrinter = false;
        boolean isWprintPrinter = false;

        /* Updating variables with the corresponding printer type. */
        if (printerCategory != null) {
            isCloudPrinter = printerCategory.equals("com.hpeprint.intent.category.CLOUD");
            isLocalPrinter = printerCategory.equals("com.hpeprint.intent.category.LOCAL");
            isWprintPrinter = isCloudPrinter || isLocalPrinter;
        }

        // The media size comes from the packed attributes int; when it maps to no size, letter is
        // used.
        MediaSize mediaSize = MediaSize.fromInt(preferences.getInt("org.ralvino.intent.extra.ATTRIBUTES"));

        // Only wprint printers show grayscale, when their attributes are not colour capable.
        if (isWprintPrinter) {
            printPreviewView.setGrayscale(!ColorMode.isColorCapable(preferences
                    .getInt("org.ralvino.intent.extra.ATTRIBUTES")));
        }

        if (mediaSize == null) {
            Log.d(TAG, "Setting default media size");
            mediaSize = DEFAULT_MEDIA_SIZE_DOCS;
        }

        // The pair starts as media width and height; the framing calls below may refit it, and
        // later calls pass its second element before its first.
        Pair<Float, Float> paperSize =
                new Pair<Float, Float>(mediaSize.getWidth(), mediaSize.getHeight());

        // Orientation follows the rendered bitmap's proportions unless a cloud spreadsheet forces
        // landscape below.
        OrientationType orientationType =
                CropUtils.getOrientationFromSize(bitmap.getWidth(), bitmap.getHeight());

        boolean isFullBleedSupported =
                MarginType.isFullBleedSupported(preferences.getInt("org.ralvino.intent.extra.ATTRIBUTES"));

        /**
         * Logic for local printers. Margins are added only when full bleed is not supported.
         */
        if (isLocalPrinter) {
            // If it's photo size we do not have to rotate
            if (!mediaSize.isPhotoSize()) {
                paperSize =
                        CropUtils.calculateFittedPrintedSize(bitmap.getWidth(), bitmap.getHeight(), paperSize,
                                orientationType);
            }

            if (!isFullBleedSupported) {
                paperSize =
                        CropUtils.addPrintedSizeMargins(mediaSize, paperSize, bitmap.getWidth(), bitmap.getHeight(),
                                orientationType);
            }
        }

        /**
         * We are adding the margin if the selected printer is LaserJet or OfficeJet Pro and we are printing DOCS
         */
        if (isCloudPrinter) {
            // For cloud printers a spreadsheet, per the first file metadata entry, is always
            // framed landscape.
            ArrayList<Bundle> filesMetadata =
                    mIntent.getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");

            if (filesMetadata != null && filesMetadata.get(0) != null) {
                String fileType = filesMetadata.get(0).getString("com.hpeprint.intent.extra.FILE_METADATA_TYPE");
                if (MimeType.fromType(fileType) == MimeType.XLS || MimeType.fromType(fileType) == MimeType.XLSX) {
                    orientationType = OrientationType.LANDSCAPE;
                }
            }

            // If it's photo size we do not have to rotate
            if (!mediaSize.isPhotoSize()) {
                paperSize =
                        CropUtils.calculateFittedPrintedSize(bitmap.getWidth(), bitmap.getHeight(), paperSize,
                                orientationType);
            }

            Bundle printerExtraBundle = preferences.getBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE");

            Log.d(TAG, "Printer extra bundle: " + UiUtils.bundleToString(printerExtraBundle));

            // Margins are added only for the two printer-family categories named below; other
            // cloud printers get the fitted size without margins.
            if (printerExtraBundle != null) {
                String printerFamily =
                        printerExtraBundle.getString("com.hpeprint.intent.extra.PRINTER_FAMILY");

                if ((printerFamily != null) && (printerFamily
                        .equals("com.hpeprint.intent.category.LASERJET")
                        || printerFamily
                        .equals("com.hpeprint.intent.category.OFFICEJET_PRO"))) {
                    paperSize =
                            CropUtils.addPrintedSizeMargins(mediaSize, paperSize, bitmap.getWidth(), bitmap.getHeight(),
                                    orientationType);
                }
            }
        }

        /**
         * Logic for other printers. We calculate the paper size so it does the way it has to be.
         */
        if (!isWprintPrinter) {
            paperSize = CropUtils.calculateFittedPrintedSize(bitmap.getWidth(), bitmap.getHeight(), paperSize,
                    orientationType);
        }

        // Bounds, image size and media size are all passed height first.
        printPreviewView.setLandscape(orientationType == OrientationType.LANDSCAPE);

        // Here we calculate the boundaries in which PrintPreviewView will work.
        RectF boundsCropper =
                CropUtils.calculateBounds(bitmap.getWidth(), bitmap.getHeight(), paperSize.second,
                        paperSize.first, orientationType, mediaSize, isFullBleedSupported);
        printPreviewView.setPrintableAreaBounds(boundsCropper);

        // As important from PrintPreviewView point of view we set which is the
        // final size of the image we are approximating
        // before portrait or landscape orientation.
        printPreviewView.setImageSize(paperSize.second, paperSize.first);

        // Printers get the real media size; otherwise the fitted paper size
        // is sent.
        if (isWprintPrinter) {
            printPreviewView.setMediaSize(mediaSize.getHeight(), mediaSize.getWidth());
        } else {
            printPreviewView.setMediaSize(paperSize.second, paperSize.first);
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener loadPreviewListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            Log.d(TAG, "::loadPreviewListener:onGlobalLayout");

            // Runs only once a pager, its adapter and a page range exist; otherwise it stays
            // registered and tries again on the next layout.
            if ((mPdfViewPager != null) && (mPdfViewPager.getAdapter() != null) && (pageRange != null)) {
                // Stay registered while the keyboard is displayed
                if (!UiUtils.isKeyboardDisplayed(mPdfViewPager)) {
                    mPdfViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Restores the page and records the measured height, then refreshes the adapter so
                // pages that returned early are drawn; e.g. index 2 of 10 pages shows 3 of 10.
                mPdfViewPager.setCurrentItem(mCurrentIndex);
                mPagerHeight = mPdfViewPager.getHeight();
                mPdfViewPager.getAdapter().notifyDataSetChanged();
                updatePages(mCurrentIndex + 1, pageRange.length());
            } else {
                Log.i(TAG, "The mPdfViewPager is null or don't have a adapter");
            }

        }
    };

    private ViewTreeObserver.OnPreDrawListener onPredrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {

            Log.d(TAG, "::onPredrawListener:onPreDraw");
            // After a rotation the setup runs once on the first pre-draw; the flag is cleared only
            // afterwards so onEnvironmentChanged still dismisses the old dialog.
            if (mReloadEnvironmentAfterRotate) {
                getView().getViewTreeObserver().removeOnPreDrawListener(this);
                onEnvironmentChanged(false);
                mReloadEnvironmentAfterRotate = false;
            }
            return true;
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener keyboardChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Remembers whether the previous layout looked like an open keyboard, so a reload happens
        // only on the open-to-closed change.
        private boolean isOpened;

        @Override
        public void onGlobalLayout() {
            Log.d(TAG, "::keyboardChangeListener:onGlobalLayout");
            // Ignoring this if the view or the root view is missing.
            if (getView() == null || getView().getRootView() == null) {
                Log.d(TAG, "Ignoring the change state");
                return;
            }

            // This is the criteria used to determine if it has been opened or closed.
            int heightDiff = getView().getRootView().getHeight() - getView().getHeight();
            if (heightDiff > 100) {
                isOpened = true;
            } else if (isOpened) {
                mReloadEnvironmentAfterRotate = false;
                calculatePagerPadding = true;
                isOpened = false;
                onEnvironmentChanged(false);
            }
        }
    };

    /**
     * Listener for displaying error dialog. When the user dismiss the dialogs we return to the main screen.
     */
    protected final DialogInterface.OnDismissListener mDismissErrorDialog = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(final DialogInterface dialog) {
            Log.d(TAG, "::mDismissErrorDialog:onDismiss");
            // Only a non-recoverable error closes the screen; any other dismissal just resets the
            // error state to NONE.
            if ((mErrorState != ErrorState.NONE) && (!mErrorState.IS_RECOVERABLE)) {
                boolean is3thApp = EprintApplication.getOppenedBy3thApp();
                // Opened by another app or without a parent fragment, the activity is finished;
                // inside a parent fragment the parent's child back stack is popped instead.
                if (((is3thApp || getParentFragment() == null) &&
                        getActivity() != null)) {
                    getActivity().finish();
                } else {
                    if (isAdded()) {
                        getParentFragment().getChildFragmentManager().popBackStackImmediate();
                    }
                }
            } else {
                mErrorState = ErrorState.NONE;
            }
        }
    };

    private PdfThumbnailAdapter.onSelectThumbnail onSelectThumbnail =
            new PdfThumbnailAdapter.onSelectThumbnail() {

                @Override
                public void onSelectedThumbnail(int index) {
                    Log.d(TAG, "::onSelectThumbnail:onSelectedThumbnail");
                    // Jumps the main pager to the tapped thumbnail with animation; onPageSelected
                    // then updates the counter and the strip.
                    mPdfViewPager.setCurrentItem(index, true);
                }
            };

    /**
     * Listener for the print button
     */
    private final View.OnClickListener mPrintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log.d(TAG, "::mPrintClickListener:onClick");
            Bundle arguments = getArguments();

            // Updating mIntent with the arguments we have.
            mIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY",
                    arguments.getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY"));
            mIntent.putExtra("org.ralvino.intent.ORIGINAL_FILE_URI",
                    arguments.getString("org.ralvino.intent.ORIGINAL_FILE_URI"));

            // When the file is gone a dialog is created and the print flow below does not run.
            final boolean fileAvailable = FileUtils.isValidFile(mDocumentUri.getPath());

            // The file is checked again because it may have been removed since it was opened; a
            // missing file shows a dialog and stops the print flow.
            if (!fileAvailable) {
                Intent intent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_UNAVAILABLE);
                getActivity().startService(intent);

                UiUtils.showSimpleDialog(getActivity(), R.string.cOops,
                        getString(R.string.cErrorFileNotAvailable), mDismissErrorDialog);
                return;
            }

            // When the printer or attributes changed, the old preview job is cancelled and its
            // start URI removed so the print flow does not reuse it; the flag is cleared so
            // onDestroy does not cancel it again.
            if (preparePrintIntent()) {
                if (mAlreadyHasPrintJob) {
                    if (!useExistingPrintPreviewJob()) {
                        discardPrintPreviewJob();
                        mIntent.removeExtra(PreviewJob.EXTRA_PRINT_JOB_START_URI);
                    }
                    mAlreadyHasPrintJob = false;
                }
                // The button is disabled before the print activity starts so a second tap cannot
                // start it twice.
                v.setEnabled(false);
                UriUtils.resetOriginalFileName(mIntent.getExtras(),
                        mIntent.getStringExtra("org.ralvino.intent.ORIGINAL_FILE_URI"));
                ActivityUtils.startActivityForResult(getActivity(), mIntent, 3);
            }

        }
    };

    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "::mOnPageChangeListener:onPageScrollStateChanged");
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.d(TAG, "::mOnPageChangeListener:onPageScrolled");
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "::mOnPageChangeListener:onPageSelected: " + position);
            // The pager index is zero-based; the counter shows it plus one.
            mCurrentIndex = position;

            position = position + 1;

            updatePages(position, pageRange.length());

            // The thumbnail checks match the portrait, non-phone condition under which
            // openDocument built the thumbnail adapter.
            if (UiUtils.isOrientationPortrait() && (!UiUtils.isPhone())) {
                mThumbnailPdfAdapter.setSelectedThumbnail(mCurrentIndex, mThumbnailPdfPager);
                int currentIndexThumbail = mThumbnailPdfPager.getCurrentItem();

                // Scrolling when we go forward
                if ((mCurrentIndex - currentIndexThumbail) >= THUMBNAILS_VISIBLE) {
                    mThumbnailPdfPager.setCurrentItem(mCurrentIndex - THUMBNAILS_VISIBLE + 1, true);
                } else {
                    // Scrolling when we go backward
                    if ((mCurrentIndex - currentIndexThumbail) <= -1) {
                        mThumbnailPdfPager.setCurrentItem(mCurrentIndex, true);
                    }
                }
            }
        }
    };

    @Override
    public void onFailedToLoadImage() {
        Log.d(TAG, "::onFailedToLoadImage");
        // Routes a rendering failure reported by the preview view into the same error path as a
        // local allocation failure.
        setErrorState(ErrorState.UNABLE_TO_LOAD_IMAGE);
    }

    @Override
    public void onPaperSizeChanged(int previewWidth) {
        Log.d(TAG, "::onPaperSizeChanged: " + previewWidth);

        // The margin is computed once per flag reset, from the first reported preview width.
        if (calculatePagerPadding) {
            int offsetPagerWidth;
            // Phones take the full screen width as the pager width; other devices take a fixed
            // dimension resource.
            if (UiUtils.isPhone()) {

                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                offsetPagerWidth = dm.widthPixels;

            } else {
                // It takes the defined in landscape mode
                offsetPagerWidth = getResources().getDimensionPixelOffset(R.dimen.fragment_preview);
            }

            // Width in pixels of the next page preview
            int nextPageWidthAppearence =
                    getResources().getDimensionPixelOffset(R.dimen.preview_next_page_content);

            int marginAdapterPager =
                    calculateAdapterMargin(offsetPagerWidth, previewWidth, nextPageWidthAppearence);
            // The computed margin is applied as a negative ViewPager page margin, which draws
            // neighbouring pages closer together so part of the next page shows.
            mPdfViewPager.setPageMargin(-marginAdapterPager);
            calculatePagerPadding = false;
        }
    }
}
