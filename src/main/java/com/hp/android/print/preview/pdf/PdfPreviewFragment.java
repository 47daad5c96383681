/*
 * Shows a print preview of a PDF job, one page per pager item, with page labels, an optional
 * thumbnail strip and error dialogs. refreshPreview finds the views, checks the file, storage and
 * extension, and then opens the document. openListener receives the asynchronous open result; on
 * success onDocumentLoaded attaches a PdfPagerAdapter built over pageRange, and fillPreviewView
 * later renders each page at the measured pageHeight. Layout, pre-draw and keyboard listeners
 * share the needsLayout, needsReload, currentPage and pageHeight fields to re-measure and reload
 * after configuration or keyboard changes. Every failure goes through setErrorState, which picks a
 * dialog and hides the preview, and dismissing a non-retryable error leaves the screen.
 */
package com.hp.android.print.preview.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.job.PrintJobSettings;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.preview.ErrorState;
import com.hp.android.print.preview.PdfZoomActivity;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.PrintPreviewView;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.android.print.preview.menu.PageRange;
import com.hp.android.print.preview.menu.PageRangeMenu;
import com.hp.android.print.preview.render.RenderPreviewActivity;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.widget.EprintProgressBar;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.local.wprint.PdfDocument;
import com.hp.eprint.options.PageRange2;
import com.hp.eprint.options.PageSelection;
import com.hp.eprint.views.CustomViewPager;

import java.io.File;
import java.util.Arrays;

/**
 * Handles the PDF file Preview layout
 * <p/>
 * Job settings such as page selection and paper size are performed in this class.
 */
public class PdfPreviewFragment extends PrintPreviewFragment implements
        PrintPreviewView.PrintPreviewObserver {
    /**
     * Offscreen page count for the main pager; the thumbnail pager uses one less, so with 3 it
     * keeps 2 pages off screen on each side.
     */
    public static final int PAGE_LIMIT_LARGE = 3;
    private static final String TAG = PdfPreviewFragment.class.getName();

    /**
     * Error codes from the PdfDocument open callback; onDocumentOpened maps 2, 5002 and any
     * unlisted code to DOCUMENT_CORRUPTED, and 5001 and 5003 to INVALID_PDF_FILE.
     */
    private static final int ERROR_CORRUPTED = 2;
    private static final int ERROR_INVALID_PDF = 5001;
    private static final int ERROR_CORRUPTED_5002 = 5002;
    private static final int ERROR_INVALID_PDF_5003 = 5003;

    /**
     * Used only as case keys in showErrorDialog, so they only need to be distinct from each other.
     */
    private static final int DIALOG_SDCARD = 1637;
    private static final int DIALOG_INVALID_FILE = 1639;
    private static final int DIALOG_LOAD_IMAGE = 1640;
    private static final int DIALOG_NOT_PRINTABLE = 1641;

    /** Whether the external storage must be checked for the current document */
    private static boolean externalStorageChecked = false;

    /**
     * Position within the pager, which pages over pageRange's selection; labels and
     * getCurrentPageNumber add 1, and previewLayoutListener restores the pager to it after a
     * layout.
     */
    protected int currentPage = 0;//CurrentPage should be 0 based
    /**
     * Pager height in pixels, read in setupViewControls and again once layout runs; while it is 0,
     * fillPreviewView renders nothing.
     */
    private int pageHeight;

    private View controlsView;
    private View pageNumberView;
    private TextView totalPageLabel;
    private TextView currentPageLabel;
    private TextView pageSeparatorLabel;
    private EprintProgressBar progressBar;
    private PageRange pageRange;
    /**
     * Thumbnails shown at once; it is also the selected-page count at or below which the thumbnail
     * strip cannot be swiped.
     */
    private static final int THUMBNAIL_VISIBLE_PAGES = 4;
    private CustomViewPager thumbnailPager;
    private ThumbnailPagerAdapter thumbnailAdapter;

    /**
     * Last state passed to setErrorState; validateDocument only reports a problem while this is
     * NONE.
     */
    private ErrorState errorState = ErrorState.NONE;

    /**
     * Called when the error dialog is dismissed.
     */
    protected final DialogInterface.OnDismissListener dismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    Logger.info(TAG, "::mDismissErrorDialog:onDismiss");
                    // A non-retryable error closes the screen through the activity; otherwise the
                    // state goes back to NONE so that validateDocument can report a new problem
                    // later.
                    if (errorState != ErrorState.NONE && !errorState.retryable) {
                        activity.onBackPressed();
                    } else {
                        errorState = ErrorState.NONE;
                    }
                }
            };

    /**
     * Holds the last dialog shown so refreshPreview can dismiss it during a reload.
     */
    private AlertDialog errorDialog = null;
    /**
     * Set only by a successful open callback and cleared by closeDocument or a failed open;
     * openDocument uses it with isSameDocument to skip reopening.
     */
    private boolean documentOpened = false;
    /**
     * Makes onMediaWidthChanged set the page margin once per layout change; set again after an
     * activity result, a configuration change or the keyboard closing.
     */
    private boolean needsLayout = true;
    /**
     * Set by onConfigurationChanged and consumed by preDrawListener, which then rebuilds the
     * preview before the next draw.
     */
    private boolean needsReload = false;

    private CustomViewPager pdfPager = null;
    private PdfDocument pdfDocument = null;

    private final ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                    Logger.info(TAG, "::mOnPageChangeListener:onPageScrollStateChanged");
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    Logger.info(TAG, "::mOnPageChangeListener:onPageScrolled");
                }

                @Override
                public void onPageSelected(int page) {
                    Logger.info(TAG, "::mOnPageChangeListener:onPageSelected: " + page);

                    // The count comes from pageRange's selection, so with 10 pages and 3 selected,
                    // choosing the second item shows 2 of 3.
                    currentPage = page;
                    updatePageNumbers(page + 1, pageRange.getSelectedCount());

                    // The thumbnail strip only exists on phones with the thumbnail layout;
                    // setupThumbnailPager creates the adapter under the same condition.
                    if (DialogUtils.hasThumbnailLayout() && !DialogUtils.isTablet()) {
                        thumbnailAdapter.selectPage(page, thumbnailPager);

                        int firstVisible = thumbnailPager.getCurrentItem();
                        // Keeps the selected page inside the 4-thumbnail window: with the first
                        // visible thumbnail at 2, selecting page 7 gives 7 - 2 = 5, so the strip
                        // moves to 7 - 4 + 1 = 4 and shows pages 4 to 7; selecting page 1 gives
                        // -1, so the strip starts at 1.
                        if ((page - firstVisible) >= THUMBNAIL_VISIBLE_PAGES) {
                            thumbnailPager.setCurrentItem(page - THUMBNAIL_VISIBLE_PAGES + 1, true);
                        } else if (page - firstVisible <= -1) {
                            thumbnailPager.setCurrentItem(page, true);
                        }
                    }
                }
            };

    /**
     * Runs on every layout of pdfPager once setupViewControls registers it, and does nothing until
     * a document has been loaded into it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener previewLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Logger.info(TAG, "::loadPreviewListener:onGlobalLayout");

                    if (pdfPager == null || pdfPager.getAdapter() == null
                            || pageRange == null) {
                        Logger.verbose(TAG,
                                "The mPdfViewPager is null or don't have a adapter");
                    } else {
                        // The listener stays registered while the pager is still waiting for
                        // layout, so it runs again with a real height; once that wait is over it
                        // removes itself.
                        if (!DialogUtils.isPagerAwaitingLayout(pdfPager)) {
                            pdfPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // Setting a new adapter resets the pager to its first item, so the saved
                        // page is selected again here.
                        pdfPager.setCurrentItem(currentPage);

                        // The height is stored before the data change notice so that
                        // fillPreviewView renders the pages at the laid-out size.
                        pageHeight = pdfPager.getHeight();
                        pdfPager.getAdapter().notifyDataSetChanged();
                        updatePageNumbers(currentPage + 1, pageRange.getSelectedCount());
                    }
                }

            };

    /**
     * A tap on a thumbnail scrolls the main pager, whose onPageSelected then updates currentPage,
     * the labels and the thumbnail window.
     */
    private ThumbnailPagerAdapter.PageSelectListener thumbnailSelectListener
            = new ThumbnailPagerAdapter.PageSelectListener() {

        @Override
        public void onPageSelected(int position) {
            Logger.info(TAG, "::onSelectThumbnail:onSelectedThumbnail");
            pdfPager.setCurrentItem(position, true);
        }
    };

    /**
     * Callback for pdfDocument.open; it only reports the result, and onPageRendered is left empty
     * because pages are rendered through fillPreviewView's own listener.
     */
    PdfDocument.DocumentListener openListener = new PdfDocument.DocumentListener() {
        @Override
        public void onDocumentOpened(long errorCode, Uri documentUri) {
            // A detached fragment has no activity for job updates or dialogs, so late results are
            // dropped.
            if (!isAdded()) {
                return;
            }
            // Runs before the error check, so the job's page count and an all-pages selection are
            // reset even when the open fails.
            getJobDetails().setNumberOfPages(pdfDocument.getPageCount());
            getJobDetails().getJobSetupData().setPageSelection(new PageSelection(pdfDocument.getPageCount(), PageRange2.ALL));
            previewMenu.updateJobDetails(getJobDetails());

            if (errorCode != 0) {
                Logger.warning(TAG, "Failed to open PDF (" + errorCode + "): " + documentUri.toString());
                switch ((int) errorCode) {
                    case ERROR_CORRUPTED: {
                        setErrorState(ErrorState.DOCUMENT_CORRUPTED);
                        break;
                    }
                    case ERROR_INVALID_PDF: {
                        setErrorState(ErrorState.INVALID_PDF_FILE);
                        break;
                    }
                    case ERROR_CORRUPTED_5002: {
                        setErrorState(ErrorState.DOCUMENT_CORRUPTED);
                        break;
                    }
                    case ERROR_INVALID_PDF_5003: {
                        setErrorState(ErrorState.INVALID_PDF_FILE);
                        break;
                    }
                    default: {
                        setErrorState(ErrorState.DOCUMENT_CORRUPTED);
                    }
                }
                // Clearing pageRange makes the next successful load build a new range from the
                // document's page count.
                documentOpened = false;
                pageRange = null;
            } else {
                documentOpened = true;
                onDocumentLoaded(documentUri);
            }
        }

        @Override
        public void onPageRendered(Bitmap bmp) {

        }
    };

    /**
     * Registered in setupViewControls; it lets every draw go ahead and only acts when needsReload
     * is set.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener
            = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (needsReload) {
                Logger.info(TAG, "::onPreDrawListener:onPreDraw : Reload");
                final View view = getView();
                if (view != null) {
                    // The listener removes itself before the rebuild; refreshPreview calls
                    // setupViewControls, which registers it again for later reloads.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    refreshPreview();
                    // The flag is cleared only after refreshPreview returns, so refreshPreview
                    // still sees it set and dismisses any open error dialog.
                    needsReload = false;
                }
            }
            return true;
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {

                /* Is soft keyboard currently visible */
                private boolean keyboardVisible;

                @Override public void onGlobalLayout() {
                    Logger.info(TAG, "::keyboardChangeListener:onGlobalLayout");
                    if (getView() == null || getView().getRootView() == null) {
                        Logger.info(TAG, "Ignoring the change state");
                        return;
                    }
                    // The difference between the root view's height and this fragment's view
                    // height is taken as the space used by the soft keyboard.
                    int heightDiff = getView().getRootView().getHeight() - getView().getHeight();
                    // A gap over 100 pixels counts as the keyboard being shown; for example a 1920
                    // root over a 1100 view gives 820.
                    if (heightDiff > 100) {
                        keyboardVisible = true;
                    } else if (keyboardVisible) {
                        needsReload = false;
                        needsLayout = true;
                        keyboardVisible = false;
                        refreshPreview();
                    }
                }
            };

    private void dispatchPendingIntent() {
        // At most one pending intent is delivered per call; an NFC intent stored as an extra takes
        // precedence over the render screen's static pending intent.
        Intent nfcIntent = (Intent) getIntentFromActivity().getParcelableExtra("com.hpeprint.intent.extra.NFC_INTENT");
        if (nfcIntent != null) {
            NfcHelper.setNfcPerformingTask(false);
            onNewIntent(nfcIntent);
            // The extra is removed after handling so that a later resume does not deliver the same
            // NFC intent again.
            intent.removeExtra("com.hpeprint.intent.extra.NFC_INTENT");
        } else if (RenderPreviewActivity.pendingIntent != null) {
            super.onNewIntent(RenderPreviewActivity.pendingIntent);
            // Cleared after delivery so that the static intent is handled only once.
            RenderPreviewActivity.pendingIntent = null;
        }
    }

    /**
     * Returns false after reporting INVALID_FILE_FORMAT when the extension is not known to
     * FileType; a path that is not a regular file passes this check.
     */
    private boolean checkFileFormat() {
        File file = getFirstPrintable().getFile();
        if (file.isFile()){
            String fileName = file.getName();
            String extension = FileUtils.getExtension(fileName);

            Logger.info(TAG, "Document PATH " + file.getAbsolutePath());
            Logger.info(TAG, "Document Name " + fileName);
            Logger.info(TAG, "Document Format " + extension);

            if (FileType.fromExtension(extension) == null) {
                setErrorState(ErrorState.INVALID_FILE_FORMAT);
                return false;
            }
        }
        return true;
    }

    private void updateThumbnailVisibility() {
        if (DialogUtils.hasThumbnailLayout()) {
            showThumbnailPdfPager();
        } else {
            hideThumbnailPdfPager();
        }
    }

    /**
     * Returns true unless the file's absolute path contains the app cache directory path;
     * refreshPreview stores the result to decide whether external storage must be mounted.
     */
    private boolean isFileOutsideCache() {
        String path = activity.getCacheDir().getPath();
        return !getFirstPrintable().getFile().getAbsolutePath().contains(path);
    }

    private void setupThumbnailPager() {
        // Thumbnails are only built on phones with the thumbnail layout; the adapter reads the
        // same pageRange and pdfDocument as the main pager.
        if (DialogUtils.hasThumbnailLayout() && !DialogUtils.isTablet()) {
            thumbnailAdapter = new ThumbnailPagerAdapter(
                    getActivity(), pageRange, pdfDocument);
            thumbnailAdapter.setVisiblePages(THUMBNAIL_VISIBLE_PAGES);
            thumbnailAdapter.setListener(thumbnailSelectListener);

            // With 4 or fewer selected pages all thumbnails fit in one window, so swiping is
            // turned off.
            if (pageRange.getSelectedCount() <= THUMBNAIL_VISIBLE_PAGES) {
                thumbnailPager.setSwipeEnabled(false);
            }

            if (thumbnailPager != null) {
                thumbnailPager.setOffscreenPageLimit(PAGE_LIMIT_LARGE - 1);
                thumbnailPager.setAdapter(thumbnailAdapter);
            }
        }
    }

    /**
     * Creates a preview fragment for the PDF file at the given URI.
     */
    public static PdfPreviewFragment createFromUri(Uri uri) {
        Logger.info(TAG, "::newInstance:2");
        // Wraps the URI's path as a single-file PDF job under EXTRA_JOB, the same argument key
        // newInstance uses.
        Bundle arguments = new Bundle();
        File file = new File(uri.getPath());
        JobDetails job = new JobDetails(Arrays.asList(file), FileType.PDF);
        arguments.putParcelable("EXTRA_JOB", job);

        PdfPreviewFragment fragment = new PdfPreviewFragment();
        fragment.setArguments(arguments);

        // An OPEN_PREVIEW pending action tagged with this class name is recorded as soon as the
        // fragment is created.
        PendingActionsManager.getCurrent().addAction(new PendingAction(
                PendingAction.ActionType.OPEN_PREVIEW, TAG));

        return fragment;
    }

    private boolean validateDocument(PrintFile document) {
        boolean valid = true;
        File file = document.getFile();
        // Only reports a missing or invalid file while no other error is pending; it returns false
        // only when it reports, after sending an analytics page hit and setting
        // DOCUMENT_CORRUPTED.
        if ((file == null || !FileUtils.isValidFile(file.getAbsolutePath()))
                && errorState == ErrorState.NONE) {
            Logger.info(TAG, "SDCard error message");
            Logger.info(TAG, "Document URI: " + file.getAbsolutePath());
            Logger.info(TAG, "Is Valid File: " + FileUtils.isValidFile(file.getAbsolutePath()));

            // Tracker
            Intent intentUrl = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_SDCARD);
            getActivity().startService(intentUrl);

            setErrorState(ErrorState.DOCUMENT_CORRUPTED);
            valid = false;
        }
        return valid;
    }

    private void showErrorDialog(int errorDialogId) {
        Logger.info(TAG, "::showDialog");

        // Detached fragments have no activity for the dialog, so the request is dropped; an id
        // with no matching case also shows nothing.
        if (!isAdded()) {
            Logger.info(TAG, "Ignoring dialog since the fragment is not attached.");
            return;
        }

        // Each case sends an analytics page hit and then shows a message dialog with
        // dismissListener; the invalid-file and not-printable cases share one analytics page but
        // show different messages.
        switch (errorDialogId) {

            case DIALOG_SDCARD: {
                Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_SDCARD);
                getActivity().startService(intent);

                errorDialog = DialogUtils.showMessageDialog(getActivity(), R.string.cOops,
                        getString(R.string.cErrorSdcard), dismissListener);
            }
            break;
            case DIALOG_INVALID_FILE: {
                Intent url = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_INVALID);
                getActivity().startService(url);

                errorDialog = DialogUtils.showMessageDialog(getActivity(), R.string.cOops,
                        getString(R.string.cErrorFileInvalid), dismissListener);
            }
            break;

            case DIALOG_LOAD_IMAGE: {
                // Tracker
                Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_UNABLE_TO_LOAD_IMAGE);
                getActivity().startService(intent);
                errorDialog = DialogUtils.showMessageDialog(getActivity(), R.string.cOops,
                        getString(R.string.cErrorLoadPreviewImage), dismissListener);

            }
            break;
            case DIALOG_NOT_PRINTABLE: {
                Intent url = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_INVALID);
                getActivity().startService(url);
                errorDialog = DialogUtils.showMessageDialog(getActivity(),
                        R.string.cOops, getString(R.string.cErrorFileNotPrintable),
                        dismissListener);
            }
            break;
        }
    }

    /**
     * The first call ends the loading state: it hides the progress bar and replaces the loading
     * text that setupViewControls put in the separator label.
     */
    private void updatePageNumbers(int current, int total) {

        progressBar.setVisibility(View.GONE);
        pageSeparatorLabel.setText(getString(R.string.cPreviewOf));

        Logger.info(TAG, "::updatePages: " + current + ", " + total);
        totalPageLabel.setText(String.valueOf(total));
        currentPageLabel.setText(String.valueOf(current));

    }

    /**
     * Subclasses can override this to supply a different adapter over the same page range.
     */
    protected PdfPagerAdapter createPagerAdapter(PageRange pageRange) {
        return new PdfPagerAdapter(activity, pageRange, this);
    }

    /**
     * Opening is asynchronous: the result arrives in openListener, except when the same document
     * is already open and its load step runs at once; it always returns true.
     */
    private boolean openDocument(Uri documentPath) {
        Logger.info(TAG, "::openDocument: " + documentPath);

        if (pdfDocument == null) {
            pdfDocument = new PdfDocument();
        }

        // The same document
        if (pdfDocument.isSameDocument(documentPath) && documentOpened) {
            Logger.info(TAG, "Already Opened");
            onDocumentLoaded(documentPath);
            ((PageRangeMenu) previewMenu).initThumbnails(pdfDocument);

        } else {
            // The single PdfDocument instance is closed before it opens another document.
            if (pdfDocument.isOpen()) {
                Logger.info(TAG, "Closing pdf document");
                pdfDocument.close();
            }
            pdfDocument.open(documentPath, openListener);
        }

        return true;
    }

    private void onDocumentLoaded(Uri documentPath) {
        // Without a pager, because views were not set up or were cleaned up, the loaded document
        // is not shown; a later refreshPreview opens it again through openDocument.
        if (pdfPager != null) {
                getFirstPrintable().setPageCount(pdfDocument.getPageCount());
                ((PageRangeMenu) previewMenu).initThumbnails(pdfDocument);

                // A document that opens with zero pages is closed and reported as corrupted, so
                // the pager never gets an empty adapter.
                if (getFirstPrintable().getPageCount() <= 0) {
                    Logger.warning(TAG, "Unexpected empty PDF: " + documentPath.toString());
                    closeDocument();
                    setErrorState(ErrorState.DOCUMENT_CORRUPTED);
                } else {
                    // An existing range keeps its selection when the same document is shown again;
                    // the labels start at 1 in both branches and previewLayoutListener later
                    // corrects them to currentPage.
                    if (pageRange == null) {
                        pageRange = new PageRange(getFirstPrintable().getPageCount());
                        updatePageNumbers(1, getFirstPrintable().getPageCount());
                    } else {
                        updatePageNumbers(1, getFirstPrintable().getPageCount());
                    }

                    // A fresh adapter is attached on every load; setupThumbnailPager must follow
                    // because it reads the pageRange set just above.
                    PdfPagerAdapter adapter = createPagerAdapter(pageRange);
                    pdfPager.setAdapter(adapter);
                    pdfPager.setOffscreenPageLimit(PdfPreviewFragment.PAGE_LIMIT_LARGE);
                    pdfPager.setOnPageChangeListener(pageChangeListener);
                    pdfPager.invalidate();
                    setupThumbnailPager();
                }
            }

    }

    public static PdfPreviewFragment newInstance(final JobDetails job) {
        Logger.info(TAG, "::newInstance:1");
        Bundle arguments = new Bundle();
        // Same setup as createFromUri, but with a caller-built job.
        arguments.putParcelable("EXTRA_JOB", job);

        PdfPreviewFragment fragment = new PdfPreviewFragment();
        fragment.setArguments(arguments);

        PendingActionsManager.getCurrent().addAction(new PendingAction(
                PendingAction.ActionType.OPEN_PREVIEW, TAG));

        return fragment;
    }

    private boolean canOpenDocument(boolean checkStorage) {
        boolean canOpen = true;
        // The storage check is skipped unless asked; when external storage is not available an SD
        // card error is shown and false is returned.
        if (checkStorage && !ExternalStorageStateOverseer.isExternalStorageAvailable()) {
            Logger.info(TAG, "SDCard error message");
            Logger.info(TAG, "Unmonted external storage");
            FileUtils.showPreviewSdcardError(this.intent, getActivity());
            canOpen = false;
        }
        return canOpen;
    }

    /**
     * Detaches both adapters and drops the pager references, so setupViewControls must run again
     * before the pagers are used.
     */
    private void cleanUpInstance() {
        Logger.info(TAG, "::cleanUpInstance");
        if (pdfPager != null) {
            PagerAdapter oldAdapter = pdfPager.getAdapter();
            if (oldAdapter != null) {
                // Views are removed before the adapter is cleared, and the old adapter is then
                // told its data changed.
                pdfPager.removeAllViews();
                pdfPager.setAdapter(null);
                oldAdapter.notifyDataSetChanged();
            }
        }
        pdfPager = null;

        if (thumbnailPager != null) {
            PagerAdapter oldAdapter = thumbnailPager.getAdapter();

            if (oldAdapter != null) {
                thumbnailPager.removeAllViews();
                thumbnailPager.setAdapter(null);
                oldAdapter.notifyDataSetChanged();
            }
        }

        thumbnailPager = null;
    }

    private void closeDocument() {
        Logger.info(TAG, "::closeDocument");
        // Only an open document is closed; clearing pageRange makes the next load start with a new
        // all-pages range.
        if (pdfDocument != null && documentOpened) {
            Logger.info(TAG, "Closing PDF file");
            pdfDocument.close();
            pageRange = null;
            documentOpened = false;
        }
    }

    public void hideThumbnailPdfPager() {
        Logger.info(TAG, "::hideThumbnailPdfPager");
        if (thumbnailPager != null) {
            thumbnailPager.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMediaWidthChanged(int paperSize) {
        Logger.info(TAG, "::onPaperSizeChanged: " + paperSize);
        // Runs once per layout change, because later calls are skipped until needsLayout is set
        // again.
        if (needsLayout) {
            int width;
            // Tablets measure the full display width, while phones use the fixed preview
            // dimension.
            if (DialogUtils.isTablet()) {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                width = metrics.widthPixels;
            } else {
                width = getResources().getDimensionPixelOffset(
                        R.dimen.fragment_preview);
            }
            Resources res = getResources();
            int margin = res.getDimensionPixelOffset(R.dimen.preview_next_page_content);
            // The computed margin is passed negated, so the pager's gap between pages becomes
            // negative for the given paper size.
            pdfPager.setPageMargin(-calculateAdapterMargin(width, paperSize, margin));
            needsLayout = false;
        }
    }

    public void fillPreviewView(final PrintPreviewView previewView,
            int position) {
        Logger.info(TAG, "::fillingPrintPreviewView: " + position);
        // Before the pager has a height nothing is rendered; previewLayoutListener notifies the
        // adapter once the height is known so pages are filled again.
        if (pageHeight != 0) {
            pdfDocument.renderPage(position, pageHeight, new PdfDocument.DocumentListener() {
                @Override
                public void onDocumentOpened(long errorCode, Uri documentUri) {

                }

                @Override
                public void onPageRendered(Bitmap image) {
                    // A view hidden by the time rendering finishes is left unchanged.
                    if (previewView.getVisibility() == View.VISIBLE) {
                        // A missing bitmap marks the view as failed and raises
                        // UNABLE_TO_LOAD_IMAGE.
                        if (image == null) {
                            previewView.setFailedToLoadImage();
                            setErrorState(ErrorState.UNABLE_TO_LOAD_IMAGE);
                        } else {
                            // The extension comes from the original file, not the preview file,
                            // and it is handed to the configurer together with the job's paper
                            // size and margin type.
                            String imageExtension = FileUtils.getExtension(getFirstPrintable().getOriginalFile().getName());
                            PdfPreviewConfigurer configurer = new PdfPreviewConfigurer(previewView, imageExtension);
                            PrintJobSettings settings = getJobDetails().getJobSetupData();
                            configurer.configure(image, settings.getPaperSize(), settings.getMarginType());
                        }
                    }
                }
            });
        }
    }

    protected void setErrorState(ErrorState errorState) {
        Logger.info(TAG, "::setErrorState: " + errorState.name());

        // The state is always stored; retryable states are only recorded, with no dialog and no
        // change to the views.
        this.errorState = errorState;
        if (!this.errorState.retryable) {
            // Each non-retryable state is matched to a dialog; NONE returns before any view is
            // hidden.
            switch (errorState) {
                case NONE:
                    return;
                case INVALID_PDF_FILE:
                    showErrorDialog(DIALOG_NOT_PRINTABLE);
                    break;
                case INVALID_FILE_FORMAT:
                case DOCUMENT_CORRUPTED:
                    showErrorDialog(DIALOG_INVALID_FILE);
                    break;
                case SDCARD_UNMOUNTED:
                    showErrorDialog(DIALOG_SDCARD);
                    break;
                case UNABLE_TO_LOAD_IMAGE:
                    showErrorDialog(DIALOG_LOAD_IMAGE);
                    break;
            }

            // After an error the pager, the thumbnails and the controls are hidden, leaving only
            // the dialog.
            if (pdfPager != null) {
                pdfPager.setVisibility(View.GONE);
            }
            hideThumbnailPdfPager();
            if (controlsView != null) {
                controlsView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void applyJobDetails(JobDetails job) {
        super.applyJobDetails(job);
        // pdfPager must be set here; calling this before setupViewControls or after
        // cleanUpInstance dereferences null.
        PagerAdapter adapter = pdfPager.getAdapter();
        // Refreshes the pages on screen so they pick up the settings just applied.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * refreshPreview sets this as the type of the fragment's intent.
     */
    protected String getPreviewType() {
        return FileType.PDF.toString();
    }

    public void showThumbnailPdfPager() {
        Logger.info(TAG, "::showThumbnailPdfPager");

        if (thumbnailPager != null) {
            thumbnailPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupViewControls() {
        super.setupViewControls();
        Logger.info(TAG, "::setupViewControls");

        // A detached fragment or a fragment with no view leaves all view fields unchanged.
        if (getActivity() == null) {
            Logger.verbose(TAG, "Unable to get the activity");
            return;
        }

        if (getView() == null) {
            Logger.verbose(TAG, "Unable to get the view");
            return;
        }

        // Finds all the views
        controlsView = getView().findViewById(R.id.preview_ctn_controls);
        pageNumberView = getView().findViewById(R.id.preview_ctn_page_number);
        totalPageLabel = (TextView) getView().findViewById(R.id.preview_doc_lbl_total_page);
        pageSeparatorLabel = (TextView) getView().findViewById(R.id.preview_doc_img_page_number_separator);
        // The separator shows loading text until updatePageNumbers replaces it.
        pageSeparatorLabel.setText(getString(R.string.cLoadingEllipsis));
        progressBar = (EprintProgressBar) getView().findViewById(R.id.progress_bar_pdf);
        progressBar.setVisibility(View.VISIBLE);

        currentPageLabel = (TextView) getView().findViewById(R.id.preview_doc_lbl_current_page);
        // The main pager and the thumbnail pager both take their scroll setting from the same home
        // screen scroll view id.
        pdfPager = (CustomViewPager) getView().findViewById(R.id.preview_pager);
        pdfPager.setHorizontalScroll(getActivity(), R.id.home_screen_hsv_scroll_main);
        thumbnailPager = (CustomViewPager) getView().findViewById(R.id.preview_pager_thumbnail);

        if (thumbnailPager != null) {
            thumbnailPager.setHorizontalScroll(getActivity(), R.id.home_screen_hsv_scroll_main);
        }

        // Each call registers the keyboard and pre-draw listeners; onDestroyView removes them.
        getView().getViewTreeObserver().
                addOnGlobalLayoutListener(keyboardListener);
        getView().getViewTreeObserver().
                addOnPreDrawListener(preDrawListener);

        // This height may still be 0 before the first layout; previewLayoutListener reads it again
        // later.
        pageHeight = pdfPager.getHeight();
        pdfPager.getViewTreeObserver().addOnGlobalLayoutListener(previewLayoutListener);

        // The activity result is set to OK as soon as the controls are set up.
        getActivity().setResult(Activity.RESULT_OK);
    }

    /**
     * Converts the 0-based position to the shown number, so position 0 returns 1.
     */
    public int getCurrentPageNumber() {
        return currentPage + 1;
    }

    public void openZoomScreen() {
        Intent intent = new Intent(getActivity(), PdfZoomActivity.class);
        PrintFile document = getFirstPrintable();
        Uri documentPath = null;
        // With no document, the zoom screen is started without a file URI extra.
        if (document != null) {
            documentPath = Uri.fromFile(document.getFile());
        }
        if (documentPath != null) {
            intent.putExtra("target_file_uri", documentPath);
        }
        // The zoom screen receives the zero-based current page under the key "100".
        intent.putExtra("100", currentPage);
        ActivityLauncher.launch(getActivity(), intent);
    }

    /**
     * Reported by the preview view; it takes the same error path as a failed render.
     */
    @Override
    public void onImageLoadFailed() {
        Logger.info(TAG, "::onFailedToLoadImage");
        setErrorState(ErrorState.UNABLE_TO_LOAD_IMAGE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(TAG, "::onActivityCreated");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Read before the superclass handles the result, so the value reflects the menu's changes
        // from before that handling.
        boolean hasChanged = previewMenu.hasJobChanges();
        super.onActivityResult(requestCode, resultCode, data);

        Logger.info(TAG, "::onActivityResult");
        // Pages are re-rendered only when a result came back, an adapter exists and the job had
        // changes.
        if (pdfPager != null && data != null) {
            PagerAdapter adapter = pdfPager.getAdapter();
            if (adapter != null && hasChanged) {

                adapter.notifyDataSetChanged();
                pdfPager.invalidate();
            }

        }
        // The margin is recalculated on the next media width change whatever the result was.
        needsLayout = true;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info(TAG, "::onConfigurationChanged");

        // Views are dropped at once; the pre-draw listener sees needsReload and rebuilds the
        // preview before the next draw.
        cleanUpInstance();
        needsLayout = true;
        needsReload = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "::onCreateView");
        // The menu is only built once the view is inflated, and layoutParams from the parent
        // fragment are applied when set.
        rootView = inflater.inflate(R.layout.pdf_preview, container, false);
        if (layoutParams != null) {
            rootView.setLayoutParams(layoutParams);
        }
        scrollRight();
        // The document object may outlive a view rebuild and is created only once.
        if (pdfDocument == null) {
            pdfDocument = new PdfDocument();
        }
        if (rootView != null) {
            previewMenu = new PageRangeMenu(this, rootView, getJobDetails());
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "::onDestroy");
        // The document is closed before cleanUpInstance drops the pagers.
        closeDocument();
        cleanUpInstance();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.info(TAG, "::onDestroyView");
        // Removes the listeners that setupViewControls added, so they do not run against a
        // destroyed view.
        if (getView() != null) {
            getView().getViewTreeObserver().
                    removeGlobalOnLayoutListener(keyboardListener);
            getView().getViewTreeObserver().
                    removeOnPreDrawListener(preDrawListener);
            if (pdfPager != null) {
                pdfPager.getViewTreeObserver().
                        removeGlobalOnLayoutListener(previewLayoutListener);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.info(TAG, "::onDetach");
        // Same teardown as onDestroy; both methods only act on state that is still present.
        closeDocument();
        cleanUpInstance();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info(TAG, "::onResume");

        // Each resume checks the file again; the storage check runs only when the last refresh
        // found the file outside the cache.
        validateDocument(getFirstPrintable());
        // Notify the user if it has opened from SDCARD
        canOpenDocument(externalStorageChecked);
        // Pending NFC or render intents are delivered after the checks, and a page hit is sent on
        // each resume.
        dispatchPendingIntent();

        Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_SINGLE);
        getActivity().startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.info(TAG, "::onSaveInstanceState");
    }

    @Override
    protected void refreshPreview() {
        Logger.info(TAG, "::onEnvironmentChanged");
        PrintFile document = getFirstPrintable();
        // An error dialog is dismissed only during a reload driven by needsReload.
        if (needsReload && errorDialog != null) {
            errorDialog.dismiss();
        }
        intent.setType(getPreviewType());
        // The preview is built when an external intent is processed or on phones; on tablets
        // otherwise nothing is set up.
        if (processExternalIntent() || !DialogUtils.isTablet()) {
            externalStorageChecked = isFileOutsideCache();
            setupViewControls();

            // Short-circuits in order, so the storage and format checks run only on a valid file,
            // and the document is opened only when all three checks pass.
            if (validateDocument(document)
                    && canOpenDocument(externalStorageChecked)
                    && checkFileFormat()) {
                updateThumbnailVisibility();
                togglePreviewOptions();
                openDocument(Uri.fromFile(document.getFile()));
            }
        }
    }

    @Override
    protected boolean isTablet() {
        View rootView = getView();
        // Returns true when the inflated view has no view with the tablet layout id; before a view
        // exists the superclass decides.
        return rootView != null ? rootView.findViewById(R.id.layout_pdf_preview_tablet) == null
                : super.isTablet();
    }
}
