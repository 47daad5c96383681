/*
 * Base print-preview fragment that drives a main ViewPager of per-page PrintPreviewView items and,
 * on tablets when portrait is not required, a thumbnail pager kept in step with it. Subclasses
 * supply the pager ids, tablet controls, paper-size adjustment and error display.
 * setupViewControls builds the thumbnail pager before the preview pager. The inner
 * PreviewPagerAdapter inflates each page and uses fillPreview to compute its printable area from
 * the image bounds, paper size, margin type and the current printer's print path. Image loading
 * for each page is run at once or queued until setUpdatesSuppressed(true) flushes the queue. Error
 * states stay fixed once an unrecoverable one is set.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.job.PrintJobSettings;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.android.print.preview.photo.PhotoPagerAdapter;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PrinterUtils;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.widget.EprintProgressBar;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.MarginType;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.utils.AndroidUtils;
import com.hp.eprint.views.CustomViewPager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class PreviewFragment extends PrintPreviewFragment
        implements ViewPager.OnPageChangeListener, PrintPreviewView.PrintPreviewObserver {

    /**
     * The recoverable flag decides whether setErrorState may replace a state: NONE and
     * SDCARD_UNMOUNTED can be replaced, while the other three are final once set.
     */
    public enum ErrorState {
        NONE(true),
        UNABLE_TO_LOAD_IMAGE(false),
        SDCARD_UNMOUNTED(true),
        IMAGE_TOO_SMALL(false),
        IMAGE_CORRUPTED(false);

        public final boolean recoverable;

        private ErrorState(final boolean recoverable) {
            this.recoverable = recoverable;
        }
    }

    /**
     * Tag string for logcat.
     */
    private static final String TAG = PreviewFragment.class.getName();

    /**
     * ViewPager offscreen limits give the number of pages kept alive on each side of the current
     * one.
     */
    private static final int PHOTO_OFFSCREEN_LIMIT = 2;

    private static final int PREVIEW_OFFSCREEN_LIMIT = 3;

    /**
     * Used both as the thumbnail adapter's scale and as the width of the thumbnail window that
     * onPageSelected keeps the selection inside.
     */
    private static final int THUMBNAIL_PAGE_LIMIT = 4;

    /**
     * For example, position 2 gives the tag "Page2"; instantiateItem tags each page this way and
     * findPhotoViews looks pages up by the same tag.
     */
    private static final String PAGE_TAG_FORMAT = "Page%s";

    protected FragmentActivity fragmentActivity;

    protected TextView pageTotalText;

    protected TextView pageNumberText;

    protected CustomViewPager previewPager;

    protected CustomViewPager thumbnailPager;

    protected PreviewPagerAdapter previewAdapter;

    protected PhotoPagerAdapter thumbnailAdapter;

    protected final View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            fragmentActivity.finish();
        }
    };

    protected ErrorState errorState = ErrorState.NONE;

    /**
     * Zero-based; setupPreviewPager restores the pager to it, and onPageSelected updates it.
     */
    protected int currentPage = 0;

    protected abstract int getPreviewPagerId();

    protected abstract int getThumbnailPagerId();

    protected abstract void setupTabletControls();

    protected abstract PaperSize adjustPaperSettings(PaperSize mediaSize);

    protected abstract void onError(ErrorState errorState);

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupTabletControls();
    }

    /**
     * The host activity must be a FragmentActivity, or this cast throws ClassCastException.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        fragmentActivity = (FragmentActivity) activity;
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
                               final int positionOffsetPixels) {
        // not used

    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // not used

    }

    /**
     * The page label is one-based, so position 0 shows "1". On tablets the thumbnail window
     * scrolls only when the selection leaves it. For example, with thumbnails starting at 0,
     * selecting 5 gives 5-0 >= 4, so the window moves to start at 2 and 5 becomes its last visible
     * slot. Selecting a position before the current thumbnail makes that position the first slot.
     * This assumes thumbnailAdapter and thumbnailPager exist under the same condition as in
     * setupThumbnailPager.
     */
    @Override
    public void onPageSelected(final int position) {
        currentPage = position;
        if (pageNumberText != null) {
            pageNumberText.setText(String.valueOf(currentPage + 1));
        }
        if (DialogUtils.isTablet() && !DialogUtils.isPortraitRequired()) {
            thumbnailAdapter.selectPage(position, thumbnailPager);
            int current = thumbnailPager.getCurrentItem();
            if (position - current >= THUMBNAIL_PAGE_LIMIT) {
                thumbnailPager.setCurrentItem(position - THUMBNAIL_PAGE_LIMIT + 1, true);
            } else if (position - current <= -1) {
                thumbnailPager.setCurrentItem(position, true);
            }
        }
    }

    @Override
    protected void setupViewControls() {
        // The thumbnail adapter must exist before setupPreviewPager, whose setCurrentItem can call
        // onPageSelected, which uses that adapter on tablets.
        super.setupViewControls();
        setupThumbnailPager();
        setupPreviewPager();
        fragmentActivity.setResult(Activity.RESULT_OK);
    }

    protected void setupThumbnailPager() {
        thumbnailPager = (CustomViewPager) getView().findViewById(getThumbnailPagerId());
        if (thumbnailPager != null) {
            thumbnailPager.setHorizontalScroll(fragmentActivity, R.id.home_screen_hsv_scroll_main);
        }
        // Thumbnails are built from the job's file URIs. When every page fits in one window (four
        // or fewer), swiping is disabled because there is nothing to scroll.
        if (DialogUtils.isTablet() && !DialogUtils.isPortraitRequired()) {
            thumbnailAdapter = new PhotoPagerAdapter(fragmentActivity, PrintUriUtils.getJobFileUris(getJobDetails()));
            thumbnailAdapter.setScale(THUMBNAIL_PAGE_LIMIT);
            thumbnailAdapter.setListener(thumbnailListener);
            if (getPrintableList().size() <= THUMBNAIL_PAGE_LIMIT) {
                thumbnailPager.setSwipeEnabled(false);
            }
            if (thumbnailPager != null) {
                thumbnailPager.setOffscreenPageLimit(PHOTO_OFFSCREEN_LIMIT);
                thumbnailPager.setAdapter(thumbnailAdapter);
            }
        }
    }

    protected void setupPreviewPager() {
        previewPager = (CustomViewPager) getView().findViewById(getPreviewPagerId());
        previewPager.setHorizontalScroll(fragmentActivity, R.id.home_screen_hsv_scroll_main);
        previewPager.setPageTransformer(true, new com.hp.android.print.PreviewPageTransformer());
        previewAdapter = new PreviewPagerAdapter();
        previewPager.setAdapter(previewAdapter);
        previewPager.setOffscreenPageLimit(PREVIEW_OFFSCREEN_LIMIT);
        // The listener is registered before the current item is restored, so restoring currentPage
        // also refreshes the page label and the thumbnails.
        previewPager.setOnPageChangeListener(this);
        previewPager.setCurrentItem(currentPage);
    }

    private PhotoPagerAdapter.OnPhotoClickListener thumbnailListener
            = new PhotoPagerAdapter.OnPhotoClickListener() {
        @Override
        public void onPhotoClick(final int position) {
            // Scrolling the preview pager triggers onPageSelected, which then moves the thumbnail
            // selection, so the two pagers stay in sync through this single call.
            previewPager.setCurrentItem(position, true);
        }
    };

    @Override
    public void onImageLoadFailed() {
        Logger.warning(TAG, "Failed to load image.");
        // Posted to the UI thread so onError can touch views whichever thread reports the failure.
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onError(ErrorState.UNABLE_TO_LOAD_IMAGE);
            }
        });
    }

    protected void hideThumbnailPager() {
        if (thumbnailPager != null) {
            thumbnailPager.setVisibility(View.GONE);
        }
    }

    protected void showThumbnailPager() {
        if (thumbnailPager != null) {
            thumbnailPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets an error state.
     * <p/>
     * Only recoverable error types can be overwritten. Once a non-recoverable error is set, it
     * can't be changed.
     *
     * @param errorState the new error state
     */
    protected void setErrorState(final ErrorState errorState) {
        // For example, from NONE, setting IMAGE_CORRUPTED succeeds, but a later call with NONE is
        // only logged. This method stores the state and never calls onError.
        Logger.info(TAG, "current error state (" + this.errorState.name() + ") is "
                + (this.errorState.recoverable ? "recoverable" : "unrecoverable"));
        if (this.errorState.recoverable) {
            Logger.info(TAG, "Setting error to: " + errorState.name());
            this.errorState = errorState;
        }
    }

    @Override
    protected void setUpdatesSuppressed(final boolean updatesSuppressed) {
        super.setUpdatesSuppressed(updatesSuppressed);
        // Enabling suppression flushes the page loads queued by instantiateItem; previewAdapter
        // must already exist, so this relies on setupPreviewPager having run.
        if (updatesSuppressed) {
            previewAdapter.runPendingRunnables();
        }
    }

    public class PreviewPagerAdapter extends PagerAdapter {

        /**
         * Tracks the color filter applied to page views; this is separate from the
         * PrintPreviewView.setGrayscale call made in fillPreview.
         */
        private boolean grayscale;

        /**
         * Holds deferred loadImage calls until runPendingRunnables runs and then empties the list.
         */
        private List<Runnable> pendingRunnables = new ArrayList<Runnable>();

        List<PrintFile> photos;

        protected PreviewPagerAdapter() {
        }

        @NonNull
        private Collection<? extends AppCompatImageView> findPhotoViews(
                @Nullable final View parent) {
            // A null parent yields an empty list. Otherwise the method checks tags "Page0" up to
            // "Page(count-1)" and keeps only pages currently instantiated within the offscreen
            // limit.
            final int count = parent != null ? getCount() : 0;
            final List<AppCompatImageView> children = new ArrayList<AppCompatImageView>(count);
            for (int i = 0; i < count; i++) {
                final View item = parent.findViewWithTag(String.format(PAGE_TAG_FORMAT,
                        String.valueOf(i)));
                final View photoView = item != null ? item.findViewById(R.id.preview_photo) : null;
                if (photoView instanceof AppCompatImageView) {
                    children.add((AppCompatImageView) photoView);
                }
            }
            return children;
        }

        List<PrintFile> getPhotos() {
            return photos != null ? photos : getPrintableList();
        }

        public void setPhotos(final List<PrintFile> photos) {
            this.photos = photos;
        }

        public void setGrayscale(final boolean grayscale, @Nullable final View parent) {
            // Only a change in the value touches views. Pages created later pick up the filter
            // from instantiateItem through this field.
            if (this.grayscale != grayscale) {
                this.grayscale = grayscale;
                if (getCount() > 0) {
                    final Collection<? extends AppCompatImageView> photoViews
                            = findPhotoViews(getView());
                    if (!photoViews.isEmpty()) {
                        if (grayscale) {
                            final ColorMatrix matrix = new ColorMatrix();
                            matrix.setSaturation(0);
                            final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
                                    matrix);
                            for (final AppCompatImageView photoView : photoViews) {
                                photoView.setColorFilter(colorFilter);
                            }
                        } else {
                            for (final AppCompatImageView photoView : photoViews) {
                                photoView.clearColorFilter();
                            }
                        }
                    }
                }
            }
        }

        void runPendingRunnables() {
            // Each queued load runs once, in the order it was queued, and the list is cleared
            // afterwards.
            for (final Runnable runnable : pendingRunnables) {
                runnable.run();
            }
            pendingRunnables.clear();
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            Logger.info(TAG, "destroyItem " + position);
            // The child view is looked up before the page is removed. Its observer is then cleared
            // so a released view stops reporting to the fragment, and garbage collection is
            // requested afterwards.
            final PrintPreviewView photoView = (PrintPreviewView) ((View) object).findViewById(R.id.preview_photo);
            container.removeView((View) object);
            photoView.setObserver(null);
            photoView.releaseResources();
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
        }

        @Override
        public int getCount() {
            return getPhotos() != null ? getPhotos().size() : 0;
        }

        @Override
        public int getItemPosition(final Object item) {
            // forces items to be recreated whenever the data set changes
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            Logger.info(TAG, "instantiateItem " + position);
            final RelativeLayout photoLayout = (RelativeLayout)
                    ((LayoutInflater) container.getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                    R.layout.photo_preview_item, null);

            final EprintProgressBar loadingIndicator = (EprintProgressBar) photoLayout.findViewById(
                    R.id.preview_loading);
            final PrintPreviewView photoView = (PrintPreviewView) photoLayout.findViewById(
                    R.id.preview_photo);
            // Geometry is set by fillPreview before the image loads. The loading indicator stays
            // visible until loadImage runs, either immediately or when the queue is flushed.
            final Uri photoUri = Uri.fromFile(getPhotos().get(position).getFile());
            photoView.setImageURI(photoUri);
            fillPreview(photoView, photoUri, fragmentActivity.getContentResolver());
            loadingIndicator.setVisibility(View.VISIBLE);
            final Runnable hideIndicator = new Runnable() {
                /**
                 * Reveal the PreviewView and conceal the loading indicator.
                 */
                @Override
                public void run() {
                    photoView.loadImage(loadingIndicator);
                }
            };
            if (isUpdatesSuppressed()) {
                hideIndicator.run();
            } else {
                pendingRunnables.add(hideIndicator);
            }
            if (grayscale) {
                final ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                photoView.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
            container.addView(photoLayout);
            // The tag lets findPhotoViews find this page later when grayscale is toggled.
            photoLayout.setTag(String.format(PAGE_TAG_FORMAT, String.valueOf(position)));
            return photoLayout;
        }

        private void fillPreview(final PrintPreviewView photoView, final Uri uriFile,
                                 final ContentResolver resolver) {
            Logger.info(TAG, "Filling print preview for" + uriFile.getPath());
            // With no current printer or print path, all three flags stay false. In that case no
            // grayscale is set and the physical size remains the raw media size.
            photoView.setObserver(PreviewFragment.this);
            final PrintJobSettings jobSettings = new PrintJobSettings(
                    getJobDetails().getJobSetupData());
            final CombinedPrinter printer = printerManager.getCurrentPrinter();
            PrintCategory category = printer != null ? printer.getPrintPath() : null;
            boolean cloudPrint = false, localPrint = false, pplPrint = false;
            if (category != null) {
                cloudPrint = category == PrintCategory.CLOUD;
                localPrint = category == PrintCategory.LOCAL;
                pplPrint = category == PrintCategory.PPL;
            }

            if (cloudPrint || localPrint) {
                // Cloud and local previews are shown in grayscale whenever the job's color mode is
                // anything other than COLOR.
                photoView.setGrayscale(jobSettings.getColorMode() != ColorMode.COLOR);
            }

            final BitmapFactory.Options opts;
            try {
                // Only the image dimensions are read. If the file is missing, the error is
                // reported to analytics, a dialog is shown, and the view is left without print
                // geometry.
                opts = AndroidUtils.decodeBounds(uriFile, resolver);
            } catch (FileNotFoundException e) {
                Logger.warning(TAG, "File not found in fillingPrintPreviewView method: "
                        + e.getMessage());
                // Report the error to analytics
                final Intent analyticsIntent = AnalyticsIntents.pageIntent(
                        AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_UNAVAILABLE);
                fragmentActivity.startService(analyticsIntent);

                DialogUtils.showMessageDialog(fragmentActivity, R.string.cOops, getString(
                        R.string.cErrorFileNotAvailable), mDismissErrorListener);
                return;
            }
            final int imageHeight = opts.outHeight;
            final int imageWidth = opts.outWidth;

            PaperSize mediaSize = adjustPaperSettings(jobSettings.getPaperSize());
            Pair<Float, Float> physical = new Pair<Float, Float>(mediaSize.getWidth(),
                    mediaSize.getHeight());

            // web prints have a fixed orientation; otherwise it is inferred
            // from the dimensions of the image
            final Orientation orientation;
            // Web print types fix the orientation; every other type derives it from the image's
            // width and height.
            FileType printType = getJobDetails().getPrintType();
            if (printType == FileType.EPRINT_WEB_PORTRAIT) {
                orientation = Orientation.PORTRAIT;
            } else if (printType == FileType.EPRINT_WEB_LANDSCAPE) {
                orientation = Orientation.LANDSCAPE;
            } else {
                orientation = PageLayoutUtils.getOrientation(imageWidth, imageHeight);
            }

            photoView.setLandscape(orientation == Orientation.LANDSCAPE);

            boolean noMargins = jobSettings.getMarginType() == MarginType.MARGIN_LESS;

            // For local printing, fixed-size media is rotated to the image's orientation, and the
            // page is inset unless the job is borderless.
            if (localPrint) {
                if (!mediaSize.isFlexible()) {
                    physical = PageLayoutUtils.fitPairToOrientation(imageWidth, imageHeight,
                            physical, orientation);
                }
                if (!noMargins) {
                    physical = PageLayoutUtils.insetPair(physical);
                }
            }

            // printer is non-null here, because cloudPrint can be true only when a printer
            // provided the category. Only the two listed categories get an inset; all other cloud
            // printers are treated as borderless.
            if (cloudPrint) {
                if (!mediaSize.isFlexible()) {
                    physical = PageLayoutUtils.fitPairToOrientation(imageWidth, imageHeight,
                            physical, orientation);
                }
                final String printerCategory = PrinterUtils.getPrinterCategory(printer.getMakeAndModel());
                if (printerCategory != null && (printerCategory.equals("com.hpeprint.intent.category.LASERJET")
                        || printerCategory.equals("com.hpeprint.intent.category.OFFICEJET_PRO"))) {
                    physical = PageLayoutUtils.insetPair(physical);
                } else {
                    noMargins = true;
                }
            }

            final Pair<Float, Float> scaled = PageLayoutUtils.fitPairToOrientation(imageWidth,
                    imageHeight, physical, orientation);

            final RectF area;
            // borderless flexible media that fits the page uses the whole area
            if (noMargins && mediaSize.isFlexible() && PageLayoutUtils.isAspectWithinTolerance(imageWidth,
                    imageHeight, scaled.second, scaled.first, orientation)) {
                area = new RectF(0f, 0f, 1f, 1f);
            } else {
                area = PageLayoutUtils.computeCropArea(imageWidth, imageHeight,
                        scaled.second, scaled.first, orientation, mediaSize, noMargins);
            }

            photoView.setPrintableAreaBounds(area);
            photoView.setImageSize(scaled.second, scaled.first);
            // PPL sizes the media from the fitted pair; the other paths use the paper size's
            // height and width.
            if (pplPrint) {
                photoView.setMediaSize(scaled.second, scaled.first);
            } else {
                photoView.setMediaSize(mediaSize.getHeight(), mediaSize.getWidth());
            }
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }
    }
}
