/*
 * Preview screen for photo print jobs. newInstance packs the image files into a JobDetailsPhoto
 * argument. refreshPreview then locks the files through a service, checks each image and shows the
 * current pages before calling applyMediaSize. applyMediaSize either shows the list as is or
 * starts ApplyPageOccupyTask, which decodes each page off the UI thread, fits or crops it to the
 * paper size, saves it and passes the new files to showPages. Two flags are shared: applying,
 * which keeps the thumbnail pager hidden while a task works, and needsRelayout, which defers view
 * setup after a configuration change to the next pre-draw. Only the latest task is kept, and
 * isPrintable reports false while it runs.
 */
package com.hp.android.print.preview.photo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.file.IntelligentFileDeletion;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.cropimage.CropImageUtils;
import com.hp.android.print.gallery.GalleryImageUtils;
import com.hp.android.print.job.PrintJobSettings;
import com.hp.android.print.preview.PreviewFragment;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.android.print.preview.menu.PhotoPreviewMenu;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.widget.EprintProgressBar;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.ScaleType;
import com.hp.eprint.utils.ActivityTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * This fragment displays the print preview with settings to support printing images.
 */
public class PhotoPreviewFragment extends PreviewFragment {

    public static final String PREVIEW_TAG = "PreviewTag";

    private static final String LOG_TAG = PhotoPreviewFragment.class.getName();
    /**
     * Used by adjustPaperSettings when the job names no paper size.
     */
    private static final PaperSize DEFAULT_MEDIA_SIZE = PaperSize.SIZE_4x6;

    private EprintProgressBar progressBar;

    private ApplyPageOccupyTask applyTask;
    /**
     * Set by onConfigurationChanged and cleared by preDrawListener once setupViewControls has run
     * again.
     */
    private boolean needsRelayout = false;
    /**
     * True from the task's onPreExecute until finishApply shows a result or the task is cancelled;
     * refreshView hides the thumbnail pager while it is set.
     */
    private boolean applying = false;

    /**
     * Returning true lets the draw proceed; the view rebuild waits until the tree is about to draw
     * after a configuration change.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (needsRelayout) {
                setupViewControls();
                needsRelayout = false;
            }
            return true;
        }
    };

    /**
     * Detaches the pager adapter and drops the pager reference, so after this call previewPager
     * is null until the view is set up again.
     */
    private void cleanUpInstance() {
        // if previously created clean up the views
        Logger.info(LOG_TAG, "cleanUpInstance");
        // Must run before previewPager is nulled, since detachPreviewAdapter works through the
        // pager.
        detachPreviewAdapter();
        previewPager = null;
    }

    /**
     * Detaches the adapter from the preview pager and removes its views
     */
    private void detachPreviewAdapter() {
        if (previewPager == null) {
            return;
        }

        final PagerAdapter pagerAdapter = previewPager.getAdapter();
        if (pagerAdapter != null) {
            // Views are removed before the adapter is cleared, and then the old adapter is
            // notified; with no pager or no adapter nothing happens.
            previewPager.removeAllViews();
            previewPager.setAdapter(null);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private boolean isApplyRunning() {
        // Only a RUNNING task counts, so callers skip cancel for a task that is pending or
        // finished.
        return applyTask != null && applyTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Checks every job Uri in order and stops at the first failure, which onError turns into an
     * error dialog. A null or invalid path gives UNABLE_TO_LOAD_IMAGE, an undecodable file gives
     * IMAGE_CORRUPTED and a small image gives IMAGE_TOO_SMALL. WebP, GIF and BMP files give
     * IMAGE_CORRUPTED even when they decode. An empty list passes.
     */
    private boolean validateImages() {
        List<Uri> fileList = PrintUriUtils.getJobPrintUris(this.getJobDetails());
        for (Uri file : fileList) {

            if ((file == null) || (!FileUtils.isValidFile(file.getPath()))) {
                onError(ErrorState.UNABLE_TO_LOAD_IMAGE);
                return false;
            }

            // Make sure the file can be decoded as an image
            if (!FileUtils.isDecodableImage(file.getPath())) {
                onError(ErrorState.IMAGE_CORRUPTED);
                return false;
            }

            // Don't allow a photo if it's too small
            if (!GalleryImageUtils.isLargeEnough(file.getPath())) {
                onError(ErrorState.IMAGE_TOO_SMALL);
                return false;
            }

            if (GalleryImageUtils.isWebp(file) ||
                    GalleryImageUtils.isGif(file) ||
                    GalleryImageUtils.isBmp(file)) {
                onError(ErrorState.IMAGE_CORRUPTED);
                return false;
            }

        }

        return true;
    }

    /**
     * This method ensures that the view is shown as visible
     */
    private void refreshView() {
        // Thumbnails show only in landscape and only while no scaling task is applying.
        if (DialogUtils.isLandscape() && !applying) {
            showThumbnailPager();
        } else {
            hideThumbnailPager();
        }
    }

    /**
     * Applies the pages to the corresponding views for display
     */
    private void applyPages() {
        showPages(getPrintableList());
    }

    /**
     * Instantiate the {@link com.hp.android.print.preview.photo.PhotoPreviewFragment}
     *
     * @param uris list of image files
     * @return new fragment instance
     */
    public static PhotoPreviewFragment newInstance(ArrayList<Uri> uris) {
        Logger.info(LOG_TAG, "::newInstance");

        // Each Uri is turned into a File from its path alone, and the job travels under the
        // "EXTRA_JOB" key with the ALL_IMAGES type.
        ArrayList<File> files = new ArrayList<File>();
        Bundle data = new Bundle();

        for (Uri uri : uris) {
            files.add(new File(uri.getPath()));
        }
        data.putParcelable("EXTRA_JOB", new JobDetailsPhoto(files, FileType.ALL_IMAGES));
        PhotoPreviewFragment fragment = new PhotoPreviewFragment();

        fragment.setArguments(data);

        // Queues an OPEN_PREVIEW pending action tagged with this class name.
        PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.OPEN_PREVIEW, LOG_TAG));

        return fragment;
    }

    @Override
    protected PaperSize adjustPaperSettings(PaperSize paperSize) {

        // For example, a null size becomes 4x6; any other size is returned unchanged.
        if (paperSize == null) {
            paperSize = DEFAULT_MEDIA_SIZE;
        }

        return paperSize;
    }

    /**
     * Helper method to apply the media size to the photos
     *
     * @param pageSizeScale Scale to be used to adjust the photo to the paper size
     */
    private void applyMediaSize(final ScaleType pageSizeScale) {

        // If there is no current selection return the original list of files
        if (!printerManager.hasValidPrinter() ||
                printerManager.getCurrentPrinter().getPrintPath() == PrintCategory.PPL) {
            applyPages();
            showProgress(false);
            return;
        }

        // Cancelling the older task means its onCancelled runs instead of onPostExecute, so only
        // the newest settings reach the screen.
        if (isApplyRunning()) {
            applyTask.cancel(true);
        }

        // The paper size is read from the job settings when the task starts; a later change needs
        // a new call.
        applyTask = new ApplyPageOccupyTask(getPrintableList(), pageSizeScale, getJobDetails().getJobSetupData().getPaperSize());
        // A new cached thread pool is created for each call, so the task runs at once instead of
        // waiting on AsyncTask's default serial executor.
        applyTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Function to update the viewpager and thumbnail pager
     *
     * @param pages List of pages to be displayed
     */
    private void showPages(final List<PrintFile> pages) {
        // The preview pager gets the new list only when it has an adapter; the thumbnail pager is
        // only notified and is given no list.
        if (previewPager != null) {
            if (previewPager.getAdapter() != null) {
                previewAdapter.setPhotos(pages);
                previewPager.getAdapter().notifyDataSetChanged();
            }
        }

        if (thumbnailAdapter != null) {
            thumbnailPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public int getThumbnailPagerId() {
        return R.id.preview_pager_thumbnail;
    }

    @Override
    protected int getPreviewPagerId() {
        return R.id.preview_pager;
    }

    @Override
    protected void applyJobDetails(final JobDetails jobDetails) {
        PhotoPreviewMenu photoPreviewMenu = (PhotoPreviewMenu) previewMenu;
        final PrintJobSettings currentJobSettings = getJobDetails().getJobSetupData();
        final PrintJobSettings newJobSettings = jobDetails.getJobSetupData();

        // Compared by reference before the new details are handed to super.applyJobDetails.
        boolean mediaSizeChanged = currentJobSettings.getPaperSize() != newJobSettings.getPaperSize();
        // The cast requires a JobDetailsPhoto, and a copy of it is passed instead of the caller's
        // instance.
        super.applyJobDetails(new JobDetailsPhoto((JobDetailsPhoto) jobDetails));

        if (photoPreviewMenu.hasScaleType()) {
            photoPreviewMenu.resetScaleType();
        }

        // Only a paper size change rebuilds both pagers from scratch.
        if (mediaSizeChanged) {
            detachPreviewAdapter();
            setupPreviewPager();
            setupThumbnailPager();

        }
        refreshView();
        previewPager.setSwipeEnabled(true);
        applyMediaSize(newJobSettings.getScaleType());

        // If applyMediaSize started a task, printing stays off until finishApply turns it back on.
        if (isApplyRunning()) {
            setPrintEnabled(false);
        }
    }

    @Override
    protected boolean isPrintable(CombinedPrinter currentPrinter) {

        // False when there is no printer or while a scaling task runs.
        return currentPrinter != null && !isApplyRunning();
    }

    @Override
    protected void setupViewControls() {
        Logger.info(LOG_TAG, "setupViewControls");
        super.setupViewControls();
    }

    /**
     * Shows the loading indicator instead of the preview pager while the pages are prepared
     *
     * @param hideMenu true to show the loading indicator, false to show the preview pager
     */
    private void showProgress(boolean hideMenu) {
        // true hides the pager and thumbnails and shows the progress bar; false restores the pager
        // and lets refreshView decide on thumbnails.
        if (hideMenu) {
            previewPager.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            hideThumbnailPager();
        } else {
            previewPager.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            refreshView();
        }
    }

    @Override
    protected void refreshPreview() {
        Logger.info(LOG_TAG, "onEnvironmentChanged");
        FragmentActivity activity = getActivity();

        super.setErrorState(ErrorState.NONE);

        if (activity == null) {
            Logger.warning(LOG_TAG, "Unable to get the activity instance");
        }

        // Cloning keeps the action and class changes from altering this.intent; the copy asks the
        // file service to lock the job files.
        Intent intent = (Intent) this.intent.clone();
        intent.setAction(IntelligentFileDeletion.ACTION_LOCK_FILES);
        intent.setClass(fragmentActivity, IntelligentFileDeletion.class);

        fragmentActivity.startService(intent);
        setupViewControls();
        // Pages are shown only if every image passes; otherwise onError has already shown a
        // dialog.
        if (validateImages()) {
            refreshView();
            // The unscaled list is shown first, and applyMediaSize replaces it when scaling
            // finishes.
            applyPages();
            applyMediaSize(getJobDetails().getJobSetupData().getScaleType());
        }
    }

    @Override
    protected void setupTabletControls() {

        View tabletContainer = rootView.findViewById(R.id.main_tablet_container);

        if (tabletContainer != null) {
            previewMenu = new PhotoPreviewMenu(this, tabletContainer, getJobDetails());
        } else if (rootView != null) {
            previewMenu = new PhotoPreviewMenu(this, rootView, getJobDetails());
        }
    }

    @Override
    protected void onError(ErrorState state) {
        // Message used for UNABLE_TO_LOAD_IMAGE and for any state not matched below.
        int resourceID = R.string.cErrorLoadPreviewImage;

        // Set the error state to the super class
        super.setErrorState(state);

        switch (state) {
            case SDCARD_UNMOUNTED:
                resourceID = R.string.cSDcardNotAvailable;
                break;
            case IMAGE_TOO_SMALL:
                // A too-small image also sends an analytics page event before its message is
                // chosen.
                final Intent analyticsIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_SMALLER_IMAGE);
                fragmentActivity.startService(analyticsIntent);

                resourceID = R.string.cSmallImage;
                break;
            case IMAGE_CORRUPTED:
                resourceID = R.string.cErrorFileInvalid;
                break;
            default:
                break;
        }

        // Show a dialog with an overview of the error that occurred decoding the photo
        DialogUtils.showErrorDialog(fragmentActivity, resourceID).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.info(LOG_TAG, "::mDismissErrorDialog:onDismiss");
                Activity localActivity = getActivity();

                if (localActivity != null) {
                    localActivity.onBackPressed();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Printing starts disabled; finishApply enables it once scaled pages are ready and a
        // printer is set.
        setPrintEnabled(false);
    }

    @Override
    public void setJobDetails(JobDetails jobDetails) {
        super.setJobDetails(jobDetails);

    }

    /**
     * Called when the configuration changes for the mobile device and reapplies changes
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The adapter is detached now, and the pagers are rebuilt when the next pre-draw sees
        // needsRelayout.
        detachPreviewAdapter();
        needsRelayout = true;

        refreshView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.photo_preview, container, false);
        progressBar = (EprintProgressBar) rootView.findViewById(R.id.preview_loading);
        if (layoutParams != null) {
            rootView.setLayoutParams(layoutParams);
        }

        if (DialogUtils.isTablet()) {
            TextView title = (TextView) rootView.findViewById(R.id.txt_app_title);
            ImageView arrow = (ImageView) rootView.findViewById(R.id.ic_arrow);
            title.setOnClickListener(clickListener);
            arrow.setOnClickListener(clickListener);
        }

        // Re-run the view setup on the next draw after a configuration change
        rootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        scrollRight();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled task does not reach onPostExecute, so finishApply will not touch views that
        // are being torn down.
        if (isApplyRunning()) {
            applyTask.cancel(true);
        }

        cleanUpInstance();
        ((PhotoPreviewMenu) previewMenu).recycleEditorBitmaps();
    }

    @Override
    public void onDestroyView() {
        // Removed before super.onDestroyView so preDrawListener no longer runs for a destroyed
        // view.
        rootView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDestroyView();
    }

    /**
     * Called when a new page has been selected in the viewpager
     */
    @Override
    public void onPageSelected(final int position) {
        super.onPageSelected(position);
        PhotoPreviewMenu previewMenu = (PhotoPreviewMenu) this.previewMenu;
        // Keeps the menu's current image in step with the page shown.
        previewMenu.setCurrentImage(position);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Storage is checked on each resume: if it is unavailable, the error dialog appears;
        // otherwise an analytics page event is sent.
        if (!ExternalStorageStateOverseer.isAvailable()) {
            onError(ErrorState.SDCARD_UNMOUNTED);
        } else {
            final Intent analyticsIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_PHOTO);
            fragmentActivity.startService(analyticsIntent);
        }
    }

    /**
     * Helper function to show the preview pager based on the pages in the print job.
     */
    @Override
    public void showPreview() {
        super.showPreview();

        // When isEditing returns true the preview is left without swiping and without the settings
        // menu.
        if (((PhotoPreviewMenu) previewMenu).isEditing()) {
            hideThumbnailPager();
            previewPager.setSwipeEnabled(false);
        }

        previewMenu.setMenuEnabled(true);
    }

    @Override
    public void onImageLoadFailed() {
        Logger.warning(LOG_TAG, "Failed to load image.");
        // Posted to the UI thread because onError shows a dialog.
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onError(ErrorState.UNABLE_TO_LOAD_IMAGE);
            }
        });
    }

    @Override
    public void onPreviewReady() {
        // Once the preview is ready, thumbnails stay hidden and swiping is off until
        // onEditFinished or applyJobDetails turns swiping back on.
        showPreview();
        hideThumbnailPager();
        previewPager.setSwipeEnabled(false);
    }

    public void onEditFinished() {
        PhotoPreviewMenu photoPreviewMenu = (PhotoPreviewMenu) previewMenu;
        JobDetailsPhoto jobDetailsPhoto = (JobDetailsPhoto) getJobDetails();
        // Pages are scaled again only when isEditing reports true; applyPages still shows the
        // current list either way.
        if (photoPreviewMenu.isEditing()) {
            applyMediaSize(jobDetailsPhoto.getJobSetupData().getScaleType());
        }
        applyPages();
        refreshView();
        previewPager.setSwipeEnabled(true);
        // The second argument is true when no edits are recorded in the edition list.
        photoPreviewMenu.updateDetails(jobDetailsPhoto, jobDetailsPhoto.getListEditionTO().size() == 0);
    }

    /**
     * Reapplies the media size to the pages without enabling printing afterwards
     */
    public void reapplyMediaSize() {
        PhotoPreviewMenu photoPreviewMenu = (PhotoPreviewMenu) previewMenu;
        JobDetailsPhoto jobDetailsPhoto = (JobDetailsPhoto) getJobDetails();
        ScaleType scaleType = jobDetailsPhoto.getJobSetupData().getScaleType();

        if (isApplyRunning()) {
            applyTask.cancel(true);
        }

        // refresh false means finishApply shows the pages but leaves printing as it is.
        applyTask = new ApplyPageOccupyTask(getPrintableList(), scaleType, jobDetailsPhoto.getJobSetupData().getPaperSize(), false);
        applyTask.executeOnExecutor(Executors.newCachedThreadPool());
        // Shows the current list at once while the task works.
        applyPages();
        photoPreviewMenu.updateDetails(jobDetailsPhoto, jobDetailsPhoto.getListEditionTO().size() == 0);
    }

    @Override
    public void onMediaWidthChanged(int pageNum) {
        //do nothing.
    }

    public void replacePage(String uriString) {
        // A copy is edited so the job's own printable list stays unchanged. The page replaced is
        // the one the pager shows; if the path does not load, the copy is shown unchanged.
        List<PrintFile> list = new ArrayList<PrintFile>(getPrintableList());
        previewAdapter.setPhotos(list);
        int itemIndex = previewPager.getCurrentItem();

        Uri newUri = loadUri(uriString);
        if (newUri != null) {
            PrintFile oldPrintFile = list.get(itemIndex);
            // Built from the old page's file and then pointed at the new path.
            PrintFile printFile = new PrintFile(oldPrintFile.getFile());
            printFile.setFile(new File(newUri.getPath()));
            list.set(itemIndex, printFile);
        }

        showPages(list);
    }

    /**
     * Returns null for a null or empty string or for a path with no existing file; otherwise
     * returns a file Uri.
     */
    private Uri loadUri(String uri) {
        Uri newUri = null;
        if (uri != null && !uri.isEmpty()) {
            File newImageFile = new File(uri);
            if (newImageFile.exists()) {
                newUri = Uri.fromFile(newImageFile);
            }
        }

        return newUri;
    }

    @Override
    protected void onPrepareIntent(@NonNull Intent intent) {
        intent.putExtra("EXTRA_JOB_PREPROCESSOR", new CropImageUtils.JobDetailsListener());
    }

    @Override
    public void onPrinterChanged(final CombinedPrinter printer) {
        JobDetailsPhoto jobDetailsPhoto = (JobDetailsPhoto) getJobDetails();
        // Clearing edits and marking every page rendered makes the next buildPages decode each
        // page from its original file.
        jobDetailsPhoto.setListEditionTO(new ArrayList<>());
        for (PrintFile pf : jobDetailsPhoto.getPrintableList()) {
            pf.setRendered(true);
        }
        setJobDetails(jobDetailsPhoto);

        super.onPrinterChanged(printer);
    }

    /**
     * Enable/disable the section of the screen
     *
     * @param enabled true to enable the settings, false to disable
     */
    public void setGrayscale(boolean enabled) {
        previewAdapter.setGrayscale(enabled, getView());
    }

    @Override
    public void update(final EprintObservable observable, final Object data) {
        // Observable updates are ignored while an error state is set.
        if (errorState == ErrorState.NONE) {
            super.update(observable, data);
        }
    }

    /**
     * AsyncTask to draw the updated media size on a separate thread
     */
    private class ApplyPageOccupyTask extends AsyncTask<Void, Void, List<PrintFile>> {

        private final List<? extends PrintFile> pages;
        private final ScaleType scaleType;
        private final PaperSize paperSize;
        /**
         * When false, a successful run does not re-enable printing.
         */
        private final boolean refresh;

        ApplyPageOccupyTask(List<PrintFile> pages,
                            ScaleType scaleType,
                            PaperSize paperSize) {

            this(pages, scaleType, paperSize, true);
        }

        ApplyPageOccupyTask(List<PrintFile> pages,
                            ScaleType scaleType,
                            PaperSize paperSize,
                            boolean refresh) {

            this.pages = pages;
            this.scaleType = scaleType;
            this.paperSize = paperSize;
            this.refresh = refresh;
        }

        /**
         * A null result means scaling failed and shows the load error. Results are shown only
         * while the activity is running or the fragment is visible; otherwise they are dropped.
         */
        private void finishApply(List<PrintFile> photos) {
            super.onPostExecute(photos);
            if (photos == null) {
                onError(ErrorState.UNABLE_TO_LOAD_IMAGE);
                return;
            }

            if (ActivityTracker.isRunning(getActivity()) || isVisible()) {
                showPages(photos);
                applying = false;
                showProgress(false);

                if (refresh) {
                    final CombinedPrinter currentPrinter = printerManager.getCurrentPrinter();
                    if (currentPrinter != null) {
                        setPrintEnabled(true);
                    }
                }
            }
        }

        /**
         * All or nothing: a missing paper size, an undecodable page, a save that yields no file or
         * any caught failure makes the whole result null. FIT fits, FILL crops, and AUTO crops
         * when the image fits the paper and fits otherwise. Any other scale type leaves the path
         * null, so loadUri returns null and the run fails.
         */
        protected List<PrintFile> buildPages(Void... params) {
            List<PrintFile> scaledPrintFiles = null;

            if (paperSize == null) {
                Logger.warning(LOG_TAG, "ApplyPageOccupyAsyncTask: Media size is not specified");
                return null;
            }

            scaledPrintFiles = new ArrayList<PrintFile>(pages.size());

            try {
                for (PrintFile printFile : pages) {
                    // Cancellation is checked before each page, so a cancel stops the loop between
                    // pages.
                    if (isCancelled()) return null;

                    Bitmap bitmap;
                    Uri uri;

                    // A rendered page is decoded from its original file, so scaling always starts
                    // from the unedited image.
                    if (printFile.isRendered()) {
                        uri = Uri.fromFile(printFile.getOriginalFile());
                        bitmap = CropImageUtils.decodeSampledBitmap(uri);
                    } else {
                        uri = Uri.fromFile(printFile.getFile());
                        bitmap = CropImageUtils.decodeSampledBitmap(uri);
                    }

                    if (bitmap == null) {
                        return null;
                    }

                    String path = null;
                    if (scaleType == ScaleType.FIT) {
                        path = CropImageUtils.fitAndSave(bitmap, paperSize);
                    } else if (scaleType == ScaleType.FILL) {
                        path = CropImageUtils.cropAndSave(bitmap, paperSize);
                    } else if (scaleType == ScaleType.AUTO) {
                        if (CropImageUtils.fitsPaper(bitmap, paperSize)) {
                            path = CropImageUtils.cropAndSave(bitmap, paperSize);
                        } else {
                            path = CropImageUtils.fitAndSave(bitmap, paperSize);
                        }
                    }

                    Uri renderedUri = loadUri(path);
                    if (renderedUri == null) {
                        return null;
                    }
                    File f = new File(renderedUri.getPath());
                    scaledPrintFiles.add(new PrintFile(f));
                }
            } catch (IOException e) {
                Logger.warning(LOG_TAG, "Error trying to apply the fit/fill option in the preview", e);
                scaledPrintFiles = null;
            } catch (OutOfMemoryError e) {
                Logger.verbose(LOG_TAG, "Out of memory trying to apply fit/fill in the preview", e);
                scaledPrintFiles = null;
            } catch (Exception e) {
                Logger.warning(LOG_TAG, "Unknown exception trying to apply fit/fill in the preview", e);
                scaledPrintFiles = null;
            }

            return scaledPrintFiles;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears applying but leaves the progress bar as it is.
            applying = false;
        }

        @Override
        protected List<PrintFile> doInBackground(Void... params) {
            return buildPages(params);
        }

        @Override
        protected void onPostExecute(List<PrintFile> printFiles) {
            finishApply(printFiles);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the progress bar is up before
            // decoding starts.
            applying = true;
            showProgress(true);
        }
    }
}
