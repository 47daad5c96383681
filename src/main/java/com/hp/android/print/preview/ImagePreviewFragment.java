/*
 * Shows a list of image URIs as a swipeable print preview, with a thumbnail strip in portrait
 * layouts on non-phone devices, and sizes each page's PrintPreviewView from the printer extras
 * carried by mIntent. After onAttach stores the host activity, setupViewControls finds the preview
 * view, builds the thumbnails and then the main pager. The main pager's page-change listener
 * updates the page label and thumbnail selection, and thumbnail taps move the main pager back.
 * Each new page reads its image bounds, picks an orientation, fits the printed size and margins
 * according to the printer category, and passes bounds and sizes to its view. Subclasses supply
 * layout ids, the menu, the media size and the error display.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.print.PreviewPageTransformer;
import com.hp.android.print.R;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.widget.EprintProgressBar;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.printer.data.ColorMode;
import com.hp.eprint.printer.data.MarginType;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.OrientationType;
import com.hp.eprint.utils.Util;
import com.hp.eprint.views.CustomViewPager;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class ImagePreviewFragment extends PrintPreview implements PrintPreviewView.PrintPreviewViewObserver {

    private static final String TAG = ImagePreviewFragment.class.getName();

    /**
     * Error states for the preview. isRecoverable tells whether a later error may still replace
     * this one: NONE and SDCARD_UNMOUNTED can be replaced, while the other three are final.
     */
    protected enum ErrorState {
        NONE(true), UNABLE_TO_LOAD_IMAGE(false), SDCARD_UNMOUNTED(true), IMAGE_TOO_SMALL(false), IMAGE_CORRUPTED(false);

        public final boolean isRecoverable;

        ErrorState(final boolean isRecoverable) {
            this.isRecoverable = isRecoverable;
        }
    }

    /**
     * Starts as NONE and is changed only through logError, so once a non-recoverable state is
     * stored it stays.
     */
    protected ErrorState currentErrorState = ErrorState.NONE;

    /**
     * Stores errorState only while the current state is recoverable. For example, after
     * IMAGE_TOO_SMALL a later SDCARD_UNMOUNTED is logged but ignored. Only the field changes here;
     * showing the error is left to setErrorState.
     */
    protected void logError(final ErrorState errorState) {
        Log.d(TAG,
                "current error state (" + currentErrorState.name() + ") is " + (currentErrorState.isRecoverable ? "recoverable"
                        : "unrecoverable"));
        if (currentErrorState.isRecoverable) {
            Log.d(TAG, "Setting error to: " + errorState.name());
            currentErrorState = errorState;
        }
    }

    protected abstract void setupMenu();

    /**
     * Number of thumbnails shown at once. onPageSelected also uses it to decide when the thumbnail
     * strip must scroll.
     */
    private static final int THUMBNAILS_VISIBLE = 4;
    private static final int DEFAULT_OFFSCREEN_PAGE_LIMIT = 3;
    private static final int DEFAULT_OFFSCREEN_THUMBNAIL_LIMIT = 2;
    /**
     * Format for each main page's view tag; position 2 gives "Page2".
     */
    private static final String PAGE_TAG = "Page%s";
    /**
     * Index of the selected main page. mOnPageChangeListener keeps it current, and setupViewPager
     * uses it as the starting page.
     */
    protected int mCurrentItem = 0;

    /**
     * One URI per page in both pagers. The adapters read it each time a page is created, so it
     * must be filled before setupViewControls runs.
     */
    protected ArrayList<Uri> mImages;

    /**
     * Host activity, set in onAttach. It is used for UI-thread posts, the content resolver,
     * dialogs and the activity result.
     */
    protected FragmentActivity mContext;

    protected ImagePagerAdapter mImagePagerAdapter;

    protected CustomViewPager mImageViewPager;

    protected CustomViewPager mThumbnailPhotoPager;

    protected PhotoThumbnailAdapter mThumbnailPhotoAdapter;

    protected TextView mCurrentPage;

    protected TextView mTotalPage;

    protected PrintPreviewView mPrintPreviewView;

    protected abstract void setErrorState(ErrorState error);

    protected abstract MediaSize getMediaSizeCalculated(Bundle printerBundle);

    /**
     * A thumbnail tap scrolls the main pager with animation, which then reaches onPageSelected to
     * update the page label and the highlighted thumbnail.
     */
    private PhotoThumbnailAdapter.onSelectThumbnail onSelectThumbnail = new PhotoThumbnailAdapter.onSelectThumbnail() {
        @Override
        public void onSelectedThumbnail(final int position) {
            mImageViewPager.setCurrentItem(position, true);
        }
    };

    protected abstract int getPreviewPager();

    protected abstract int getThumbnailLayout();

    /**
     * Needs getView() to exist and mContext to be set. The page-change listener is attached before
     * setCurrentItem, so it is already in place when the restored mCurrentItem is applied.
     */
    protected void setupViewPager() {
        mImageViewPager = (CustomViewPager) getView().findViewById(getPreviewPager());
        mImageViewPager.setHorizontalScroll(mContext, R.id.home_screen_hsv_scroll_main);
        mImageViewPager.setPageTransformer(true, new PreviewPageTransformer());
        {
            mImagePagerAdapter = new ImagePagerAdapter();
            mImageViewPager.setAdapter(mImagePagerAdapter);
            // Keeps three pages on each side of the current one alive. Each live page holds its
            // own PrintPreviewView, so raising this value raises memory use.
            mImageViewPager.setOffscreenPageLimit(DEFAULT_OFFSCREEN_PAGE_LIMIT);
            mImageViewPager.setOnPageChangeListener(mOnPageChangeListener);
            mImageViewPager.setCurrentItem(mCurrentItem);
        }
    }

    protected void hideThumbnailPager() {
        if (mThumbnailPhotoPager != null) {
            mThumbnailPhotoPager.setVisibility(View.GONE);
        }
    }

    protected void showThumbnailPager() {
        if (mThumbnailPhotoPager != null) {
            mThumbnailPhotoPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter is built only in portrait orientation on non-phone devices; otherwise
     * mThumbnailPhotoAdapter stays null. The thumbnail pager may be absent from the layout, which
     * is why its uses are checked for null.
     */
    private void setupThumbnails() {
        mThumbnailPhotoPager = (CustomViewPager) getView().findViewById(getThumbnailLayout());
        if (mThumbnailPhotoPager != null) {
            mThumbnailPhotoPager.setHorizontalScroll(mContext, R.id.home_screen_hsv_scroll_main);
        }
        if (UiUtils.isOrientationPortrait() && !UiUtils.isPhone()) {
            mThumbnailPhotoAdapter = new PhotoThumbnailAdapter(mContext, mImages);
            mThumbnailPhotoAdapter.setVisiblePages(THUMBNAILS_VISIBLE);
            mThumbnailPhotoAdapter.setOnThumbnailSelect(onSelectThumbnail);

            // We don't need to scroll if we only have 4 images
            if (mImages.size() <= 4) {
                mThumbnailPhotoPager.setSwipeEnabled(false);
            }

            if (mThumbnailPhotoPager != null) {
                mThumbnailPhotoPager.setOffscreenPageLimit(DEFAULT_OFFSCREEN_THUMBNAIL_LIMIT);
                mThumbnailPhotoPager.setAdapter(mThumbnailPhotoAdapter);
            }
        }
    }

    /**
     * setupViewControls() We handle the application controls creation. This is done here since the layout is only created
     * at this time and not prior to or in the onCreate() method, so the current view is used to populate the concrete
     * implementation class
     */
    @Override
    protected void setupViewControls() {
        // setupThumbnails runs before setupViewPager, so the thumbnail adapter already exists when
        // the main pager's listener can first use it.
        super.setupViewControls();
        mPrintPreviewView = (PrintPreviewView) getView().findViewById(R.id.preview_view);
        setupThumbnails();
        setupViewPager();
        // Marks the host activity's result as OK once the controls are built.
        mContext.setResult(Activity.RESULT_OK);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity; any other Activity makes this cast throw
        // ClassCastException during attach.
        mContext = (FragmentActivity) activity;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupMenu();
    }

    /**
     * Called when an image could not be loaded; switches to the unable-to-load error state on the UI thread.
     */
    @Override
    public void onFailedToLoadImage() {
        Log.e(TAG, "Failed to load image.");
        // runOnUiThread runs the block at once on the UI thread and posts it otherwise, so this
        // callback works from any thread.
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setErrorState(ErrorState.UNABLE_TO_LOAD_IMAGE);
            }
        });
    }

    /**
     * Inflates one preview frame per image URI. The count is 0 while mImages is null.
     */
    protected class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages == null ? 0 : mImages.size();
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(final Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged discard and rebuild every live
            // page instead of reusing it.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(final View collection, final int position) {
            Log.d(TAG, "instantiateItem " + position);
            final LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent; the frame is attached to the pager explicitly further
            // down.
            final RelativeLayout previewFrame = (RelativeLayout) inflater.inflate(R.layout.photo_preview_item, null);

            final EprintProgressBar progress = (EprintProgressBar) previewFrame.findViewById(R.id.preview_loading);
            final PrintPreviewView printPreviewView = (PrintPreviewView) previewFrame.findViewById(R.id.preview_photo);
            printPreviewView.setImageURI(mImages.get(position));
            // Sizes, bounds and the observer are set before preloading starts on the page.
            fillingPrintPreviewView(printPreviewView, mImages.get(position), mContext.getContentResolver(), position);
            printPreviewView.startPreload(progress);

            ((ViewPager) collection).addView(previewFrame);

            // Tags the frame with its position, e.g. "Page0" for the first image.
            final String tag = String.format(PAGE_TAG, String.valueOf(position));
            previewFrame.setTag(tag);

            return previewFrame;

        }

        @Override
        public void destroyItem(final View collection, final int position, final Object view) {
            Log.d(TAG, "destroyItem " + position);
            // The preview is found before the frame is removed. Clearing the observer stops
            // callbacks from a discarded page, recycle releases the view's resources, and the
            // calls that follow request finalization and garbage collection.
            final PrintPreviewView spv = (PrintPreviewView) ((View) view).findViewById(R.id.preview_photo);

            ((ViewPager) collection).removeView((View) view);
            spv.setObserver(null);
            spv.recycle();
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
        }

    }

    /**
     * fillingPrintPreviewView We calculate each one of the variables necessary to set the initial values of the view
     * "PrintPreviewView mPrintPreviewView". For example the image size, the layout size, the printable bounds, if the
     * image orientation
     */
    private void fillingPrintPreviewView(final PrintPreviewView printPreviewView, final Uri uri,
            final ContentResolver contentResolver, final int pos) {
        Log.d(TAG, "Filling print preview for" + uri.getPath());
        // The fragment observes every page, so a load failure on any page reaches
        // onFailedToLoadImage.
        printPreviewView.setObserver(this);
        // Get the printer intent bundle
        final Bundle bundle = mIntent.getExtras();

        Log.d(TAG, "Printer bundle: " + UiUtils.bundleToString(bundle));
        // The category chooses the sizing path. Cloud and local categories get the grayscale
        // setting and the fitting and margin steps below. PPL only changes the media size at the
        // end. A missing or unknown category skips all of these category steps.
        final String category = bundle.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
        boolean isSupported = false;
        final boolean isCloud = category != null ? category.equals("com.hpeprint.intent.category.CLOUD") : false;
        final boolean isLocal = category != null ? category.equals("com.hpeprint.intent.category.LOCAL") : false;
        final boolean isPPL = category != null ? category.equals("com.hpeprint.intent.category.PPL") : false;

        if (isCloud || isLocal) {
            isSupported = true;
        } else {
            isSupported = false;
        }
        // Check that we have information about the printer we are using
        if (isSupported) {
            // The same ATTRIBUTES int is read here for colour capability and again below for
            // full-bleed support.
            printPreviewView.setGrayscale(!ColorMode.isColorCapable(bundle.getInt("org.ralvino.intent.extra.ATTRIBUTES")));
        }

        BitmapFactory.Options options;
        try {
            // Only the image bounds are decoded. If the file is missing, the code sends an
            // analytics page, shows a dialog and returns, which leaves the view without sizes.
            options = Util.decodeImageBounds(uri, contentResolver);
        } catch (final FileNotFoundException fnfex) {
            Log.e(TAG, "File not found in fillingPrintPreviewView method: " + fnfex.getMessage());
            final Intent service = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_UNAVAILABLE);
            mContext.startService(service);
            UiUtils.showSimpleDialog(mContext, R.string.cOops, getString(R.string.cErrorFileNotAvailable),
                    mDismissErrorDialog);
            return;
        }

        final MediaSize media = getMediaSizeCalculated(bundle);
        // first holds the media width and second holds the media height.
        Pair<Float, Float> printedSize = new Pair<Float, Float>(media.getWidth(), media.getHeight());

        // Do a check here to see if EPRINT_WEB_LANDSCAPE, and if so don't
        // recalculate the size.
        final OrientationType orientation;
        final MimeType mimeType = MimeType.fromType(mIntent.getType());
        // The two web mime types set the orientation directly. Any other type takes its
        // orientation from the decoded width and height.
        if (mimeType == MimeType.EPRINT_WEB_PORTRAIT) {
            orientation = OrientationType.PORTRAIT;
        } else if (mimeType == MimeType.EPRINT_WEB_LANDSCAPE) {
            orientation = OrientationType.LANDSCAPE;
        } else {
            orientation = CropUtils.getOrientationFromSize(options.outWidth, options.outHeight);
        }
        printPreviewView.setLandscape(orientation == OrientationType.LANDSCAPE);
        final int margins = bundle.getInt("org.ralvino.intent.extra.ATTRIBUTES");
        boolean fullBleed = MarginType.isFullBleedSupported(margins);

        // Adjust the printed size so that the long dimension fits within the
        // printed size intent value, keeping the aspect ratio
        if (isLocal) {
            if (!media.isPhotoSize()) {
                printedSize = CropUtils.calculateFittedPrintedSize(options.outWidth, options.outHeight, printedSize,
                        orientation);
            }
            if (!fullBleed) {
                printedSize = CropUtils.addPrintedSizeMargins(media, printedSize, options.outWidth,
                        options.outHeight, orientation);
            }
        }

        // Cloud printers: non-photo sizes are fitted in the same way. Margins depend on the extra
        // bundle: the two named families add them, and any other or missing family sets fullBleed.
        // With no extra bundle at all, fullBleed keeps the value read from the attributes.
        if (isCloud) {
            if (!media.isPhotoSize()) {
                printedSize = CropUtils.calculateFittedPrintedSize(options.outWidth, options.outHeight, printedSize,
                        orientation);
            }

            final Bundle extraBundle = bundle.getBundle("com.hpeprint.intent.extra.PRINTER_BUNDLE");
            Log.d(TAG, "Printer extra bundle: " + UiUtils.bundleToString(extraBundle));

            // handle the extra printer bundle, like the cloud printer family
            // check if we have more information (currently the cloud printer
            // family) about the cloud printer;
            if (extraBundle != null) {
                final String printerFamily = extraBundle.getString("com.hpeprint.intent.extra.PRINTER_FAMILY");
                if (printerFamily != null && (printerFamily.equals("com.hpeprint.intent.category.LASERJET")
                        || printerFamily.equals("com.hpeprint.intent.category.OFFICEJET_PRO"))) {
                    // reduce the printable area by the printer margins
                    printedSize = CropUtils.addPrintedSizeMargins(media, printedSize, options.outWidth,
                            options.outHeight, orientation);
                } else {
                    fullBleed = true;
                }
            }
        }
        // enlarge the printed size to fill the entire media no matter what the
        // width and height of the image.
        printedSize = CropUtils.calculateFittedPrintedSize(options.outWidth, options.outHeight, printedSize,
                orientation);
        // The Pair's second value (height) is passed before its first (width), matching the swap
        // used for the image and media sizes below.
        final RectF croppedBounds = CropUtils.calculateBounds(options.outWidth, options.outHeight,
                printedSize.second.floatValue(), printedSize.first.floatValue(), orientation, media, fullBleed);
        printPreviewView.setPrintableAreaBounds(croppedBounds);

        // To handle landscape the image size is inverted and the bounds
        // width/height are swapped depending on orientation.
        printPreviewView.setImageSize(printedSize.second.floatValue(), printedSize.first.floatValue());

        // PPL previews use the fitted printed size as the media. The other categories use the
        // printer media, again height before width.
        if (isPPL) {
            printPreviewView.setMediaSize(printedSize.second.floatValue(), printedSize.first.floatValue());
        } else {
            printPreviewView.setMediaSize(media.getHeight(), media.getWidth());
        }

    }

    /**
     * Tapping the title closes the host activity.
     */
    protected final View.OnClickListener onTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            mContext.finish();
        }
    };

    /**
     * OnPageChangeListener used for updating the current page text and keeping the selected thumbnail in view
     */
    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(final int arg0) {

        }

        @Override
        public void onPageScrolled(final int arg0, final float arg1, final int arg2) {

        }

        // Shows a 1-based page number, so position 0 shows "1". In the portrait layout on
        // non-phone devices it highlights the matching thumbnail and scrolls the strip so the
        // selection stays within the four thumbnails starting at the strip's current item.
        @Override
        public void onPageSelected(final int position) {
            mCurrentItem = position;
            if (mCurrentPage != null) {
                mCurrentPage.setText(String.valueOf(mCurrentItem + 1));
            }
            if (UiUtils.isOrientationPortrait() && !UiUtils.isPhone()) {
                mThumbnailPhotoAdapter.setSelectedThumbnail(position, mThumbnailPhotoPager);
                final int currentPage = mThumbnailPhotoPager.getCurrentItem();
                // Example: with the strip at 0, selecting 5 gives 5 - 0 = 5, which is at least 4,
                // so the strip moves to 5 - 4 + 1 = 2 and shows 2 to 5. With the strip at 3,
                // selecting 1 gives -2, so the strip moves to 1. Offsets from 0 to 3 leave the
                // strip where it is.
                if (position - currentPage >= THUMBNAILS_VISIBLE) {
                    mThumbnailPhotoPager.setCurrentItem((position - THUMBNAILS_VISIBLE) + 1, true);
                } else if ((position - currentPage) <= -1) {
                    mThumbnailPhotoPager.setCurrentItem(position, true);
                }
            }
        }
    };

}
