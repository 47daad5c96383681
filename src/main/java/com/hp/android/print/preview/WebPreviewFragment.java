/*
 * Shows rendered web pages as a paged image preview built on ImagePreviewFragment, with a page
 * counter, thumbnail strip and print button. The page URIs travel in the fragment arguments set by
 * newInstance; onEnvironmentChanged reads them into mImages, tags the shared print intent with a
 * portrait or landscape web type, runs job setup and either enables the preview or enters an error
 * state. Error states hide the pager and preview and show a dialog whose dismissal finishes the
 * host activity. Observer updates and activity results refresh the pager, and onDestroy clears the
 * shared web cache once the activity is finishing.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.email.EmailBodyPreviewFragment;
import com.hp.android.print.gallery.GalleryImageUtils;
import com.hp.android.print.job.IntelligentJobSetup;
import com.hp.android.print.preview.menu.MenuManagerWeb;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.webbrowser.WebCache;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.printer.data.MediaSize;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;

public class WebPreviewFragment extends ImagePreviewFragment {

    public static final String TAG = WebPreviewFragment.class.getName();

    public static final String SHOW_COACHMARK_SCREEN_WEB = "SHOW_COACHMARK_WEB";

    private static final String IMAGE_URI = "IMAGE-URI";
    /**
     * When true, unmounted external storage makes onEnvironmentChanged and onResume show the
     * no-SD-card message.
     */
    private static boolean sExternalFiles = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLayoutView = inflater.inflate(R.layout.web_preview, container, false);
        if (UiUtils.isPhone()) {
            TextView btnTitle = (TextView) mLayoutView.findViewById(R.id.preview_lbl_action_bar_title);
            btnTitle.setOnClickListener(onTitleClick);
        }

        scrollRight();
        return mLayoutView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The email body subclass keeps its own flag; every other instance marks the launching
        // intent as not printing an email body.
        if (!(this instanceof EmailBodyPreviewFragment)) {
            activity.getIntent().putExtra("com.hpeprint.intent.extra.PRINT_EMAIL_BODY", false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Create a new WebPreviewFragment and initializes its arguments
     *
     * @param mMediaUri Uris of the rendered web pages
     * @return instance of WebPreviewFragment
     */
    public static WebPreviewFragment newInstance(final ArrayList<Uri> mMediaUri) {
        WebPreviewFragment f = new WebPreviewFragment();
        // The list goes into the arguments bundle rather than a field so it is still available
        // when the fragment is recreated.
        f.saveArguments(mMediaUri);
        return f;
    }


    protected void saveArguments(final ArrayList<Uri> mMediaUri) {
        Bundle args = new Bundle();
        // Read back under the same key by onEnvironmentChanged and onActivityResult.
        args.putSerializable(IMAGE_URI, mMediaUri);
        setArguments(args);
    }

    public void updateTotalPages() {
        // The total is the number of page URIs, so three rendered pages show "3".
        mTotalPage.setText(String.valueOf(mImages.size()));
    }

    public void refreshPages() {
        // Notifying the adapter makes the pager rebuild its pages before the redraw and the
        // counter update.
        mImageViewPager.getAdapter().notifyDataSetChanged();
        mImageViewPager.invalidate();
        updateTotalPages();
    }

    @Override
    protected void onEnvironmentChanged(boolean isIntialLoad) {
        Activity activity = getActivity();
        
		// A missing activity is only logged; loading continues.
		if (activity == null) {
		     Log.e(TAG, "Unable to get the activity instance");
		 }

        Log.d(TAG, "PICTURE LOAD BEGAN");

        // The list is reloaded from the arguments on each call, replacing whatever mImages held.
        mImages = getArguments().getParcelableArrayList(IMAGE_URI);
        // We don't pass a URI, but we pass all URIs as array
        mIntent.setData(null);
        // The MIME type follows the current orientation so the job is set up for a portrait or
        // landscape web layout.
        if (UiUtils.isOrientationPortrait()) {
            mIntent.setType(MimeType.EPRINT_WEB_PORTRAIT.toString());
        } else {
            mIntent.setType(MimeType.EPRINT_WEB_LANDSCAPE.toString());
        }

        boolean sdCardNotAvailableForRead = false;

        // Job setup receives the intent after its data and type have been set.
        IntelligentJobSetup.setup(mIntent,isIntialLoad);
        setupViewControls();
		showCoachmarksOnFirstRun();

        // Storage problems are checked before the page list, so they win over an empty list.
        if (sdCardNotAvailableForRead) {
            FileUtils.showPreviewNoSdCardMessage(mIntent, mContext);
        } else if (sExternalFiles && !ExternalStorageStateOverseer.isExternalStorageMounted()) {
            FileUtils.showPreviewNoSdCardMessage(mIntent, mContext);
        } else if (mImages != null && !mImages.isEmpty()) {
            // When opened by another app only the first page is checked: an invalid file gives
            // UNABLE_TO_LOAD_IMAGE, a too small one IMAGE_TOO_SMALL, and both return before the
            // print button is toggled.
            if (EprintApplication.getOppenedBy3thApp()) {
                Uri currentImage = mImages.get(0);
                Log.d(TAG, " position 0 :" + currentImage);
                if (currentImage != null && FileUtils.isValidFile(currentImage.getPath())) {
                    // on this context is safe to say this is the first file
                    // it is valid.
                    if (!GalleryImageUtils.isLargeEnough(currentImage.getPath())) {
                        setErrorState(ErrorState.IMAGE_TOO_SMALL);
                        return;
                    }
                } else {
                    setErrorState(ErrorState.UNABLE_TO_LOAD_IMAGE);
                    return;
                }
            }
            // Remembered so onActivityResult can tell whether the attributes changed; 0 when the
            // extra is absent.
            lastExtraAttributes = mIntent.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0);
            togglePrintButton();
            toggleThumbnailVisibility();
        } else {
            // A null or empty page list is treated as a load failure.
            setErrorState(ErrorState.UNABLE_TO_LOAD_IMAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing is refreshed if the pager has not been built or the result carries no data.
        if (mImageViewPager != null && data != null) {
            Bundle args = getArguments();
            int attributes = data.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0);
            mImages = args.getParcelableArrayList(IMAGE_URI);

            // the data might have changed.
            mIntent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", mImages);
            // The stored attributes only change when the returned value differs from the last one
            // seen.
            if (data != null && lastExtraAttributes != attributes) {
                lastExtraAttributes = data.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0);
            }

            mImageViewPager.getAdapter().notifyDataSetChanged();
            // After the data changes the pager returns to the first page.
            mImageViewPager.setCurrentItem(0);

        }
    }

    @Override
    protected void setupViewControls() {
        super.setupViewControls();
        Activity activity = getActivity();

        // the views can't be looked up without an attached activity
		if(activity == null){
			Log.i(TAG, "Unable to get the activity");
		}else{
            // getView() is used, so this needs the view to exist as well as the activity.
            mTotalPage = (TextView) getView().findViewById(R.id.preview_doc_lbl_total_page);
            mCurrentPage = (TextView) getView().findViewById(R.id.preview_doc_lbl_current_page);

			// since the pager starts from 0 that's why we display 1, since 1 means the first
			// page.
			int currentPosition = mCurrentItem + 1;
			mCurrentPage.setText(String.valueOf(currentPosition));
			updateTotalPages();
		}
    }

    @Override
    protected boolean getPrintButtonState() {
        // Printing is enabled only while no error state is set.
        return currentErrorState == ErrorState.NONE;
    }

    @Override
    public void onPaperSizeChanged(int position) {
        // paper size changes are ignored in this preview
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupViewControls();
    	showCoachmarksOnFirstRun();
        toggleThumbnailVisibility();
    }

    @Override
    protected void setErrorState(ErrorState errorState) {
        super.logError(errorState);
        // Any case not listed below falls back to the load-preview message.
        int error = R.string.cErrorLoadPreviewImage;
        switch (errorState) {
            case UNABLE_TO_LOAD_IMAGE:
                error = R.string.cErrorLoadPreviewImage;
                break;
            // NONE shows the preview and returns before any view is hidden or dialog shown.
            case NONE:
                //enable print
                mPrintPreviewView.setVisibility(View.VISIBLE);
                return;
            case SDCARD_UNMOUNTED:
                error = R.string.cSDcardNotAvailable;
                break;
            case IMAGE_TOO_SMALL:
                // A too small image is also reported to analytics before its dialog is shown.
                Intent intentSmallerImage = AnalyticsAPI
                        .getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_ERROR_SMALLER_IMAGE);
                mContext.startService(intentSmallerImage);
                error = R.string.cSmallImage;
                break;
        }

        if (mImageViewPager != null) {
            // hide the pager so the image can't be printed while an error
            // state is present.
            mImageViewPager.setVisibility(View.GONE);
        }

        if (mPrintPreviewView != null) {

            // hide the preview as well so nothing can be printed while
            // an error state is active.
            mPrintPreviewView.setVisibility(View.GONE);

        }

        // Dismissing the dialog in any way finishes the host activity.
        AlertDialog dialog = UiUtils.showSimpleErrorDialog(mContext, error);
        // on this case since we dont have any valid image we need to close
        // the application and have the user take an action.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mContext.finish();
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
    	
    /*
     *  the coachmarks are shown only once, so turn the flag off when leaving the screen
     */
    	String sharedPrefName = getCoachmarksKey();
    	// The preferences file and the flag inside it are both named by the coachmark key.
    	SharedPreferences sp  =   EprintApplication.getAppContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the screen is left.
        sp.edit().putBoolean(SHOW_COACHMARK_SCREEN_WEB, false).commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cached browser, view and picture height are kept across recreation such as rotation
        // and cleared only when the activity is really closing.
        if (mContext.isFinishing()) {
            WebCache.getInstance().webBrowser = null;
            WebCache.getInstance().webView = null;
            WebCache.getInstance().pictureHeight = 0.0f;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        /* Pages are only refreshed when no error state is active
         * and the printer traits have changed.
         * */
    	if (currentErrorState == ErrorState.NONE) {
            // The parent's update runs first; the pages are then rebuilt only if the printer
            // traits changed.
            super.update(observable, data);
            if (mImageViewPager != null) {
                // Traits default to 0; for example a last value of 0 and a new value of 5
                // refreshes the pages and stores 5, so a second update with 5 does nothing.
                int printerTraits = mIntent.getIntExtra("org.ralvino.intent.extra.PRINTER_TRAITS", 0);
                if (printerTraits != lastPrinterTraits) {
                    refreshPages();
                    lastPrinterTraits = mIntent.getIntExtra("org.ralvino.intent.extra.PRINTER_TRAITS", 0);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On phones a pending original file array replaces the data array once and is then
        // removed, so later resumes keep the current data.
        if (UiUtils.isPhone()
                && mIntent.hasExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY")) {
            mIntent.putParcelableArrayListExtra(
                    "org.ralvino.intent.extra.DATA_ARRAY",
                    mIntent.getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY"));

            mIntent.removeExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY");
        }

        // Each resume records a page view with the analytics service.
        Intent intentAnalytics = AnalyticsAPI
                .getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_SINGLE);
        mContext.startService(intentAnalytics);

        /* Verify if the sd card is available */
        boolean showError = false;

        // Each entry is cast to Uri; the first invalid path stops the loop, logs the SD-card
        // error, shows a dialog handled by mDismissErrorDialog and returns before the external
        // storage check.
        ArrayList<Parcelable> data = mIntent
                .getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        if (data != null) {
            for (Parcelable p : data) {
                Uri u = (Uri) p;
                if (!FileUtils.isValidFile(u.getPath())) {
                    showError = true;
                    break;
                }
            }
            if (showError) {
                Intent intentAnalyticsSDCard = AnalyticsAPI
                        .getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_SDCARD);
                mContext.startService(intentAnalyticsSDCard);
                UiUtils.showSimpleDialog(mContext, R.string.cOops,
                        getString(R.string.cErrorSdcard), mDismissErrorDialog);
                return;
            }
        }
        if (sExternalFiles && !ExternalStorageStateOverseer.isExternalStorageMounted()) {
            FileUtils.showPreviewNoSdCardMessage(mIntent, mContext);
        }
    }
    
	@Override
	protected String getCoachmarksKey() {
		return SHOW_COACHMARK_SCREEN_WEB;
	}

	@Override
    protected void setupMenu() {
        // A menu manager is built only on non-phone devices and only after the layout has been
        // inflated.
        if (mLayoutView != null && !UiUtils.isPhone()) {
            mMenuManager = new MenuManagerWeb(this, mContext, mLayoutView, mImages);
        }
    }

	@Override
	protected int getThumbnailLayout() {
		return R.id.web_preview_pager_thumbnail;
	}

	@Override
	protected int getPreviewPager() {
		return R.id.web_preview_pager;
	}

    @Override
    protected MediaSize getMediaSizeCalculated(Bundle extras) {
        // The attributes extra is converted to a media size; if fromInt yields null, a US default
        // locale gives LETTER and any other locale, for example the UK, gives A4.
        MediaSize size = MediaSize.fromInt(extras.getInt("org.ralvino.intent.extra.ATTRIBUTES"));
        /* when the size is not provided by parameter, fall back to a size based on the locale */
        if (size == null) {
            if (Locale.getDefault().equals(Locale.US)) {
                size = MediaSize.LETTER;
            } else {
                size = MediaSize.A4;
            }
        }
        return size;
    }

    private void toggleThumbnailVisibility() {
        // Thumbnails show in portrait and hide in landscape; this runs after loading and after
        // each configuration change.
        if (UiUtils.isOrientationPortrait()) {
            showThumbnailPager();
        } else {
            hideThumbnailPager();
        }
    }

}
