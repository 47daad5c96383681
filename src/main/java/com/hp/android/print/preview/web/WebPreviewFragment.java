/*
 * Shows a print preview of page image files. newInstance wraps the file paths in a JobDetails of
 * the web type and stores it under the "EXTRA_JOB" argument. refreshPreview is the main path: it
 * rebinds the page labels, checks the first page, and then either shows the preview or raises an
 * error dialog that finishes the activity. Subclasses share this code, so showPreview and onAttach
 * test the concrete class before doing their web-only steps.
 */
package com.hp.android.print.preview.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.email.EmailPreviewFragment;
import com.hp.android.print.gallery.GalleryImageUtils;
import com.hp.android.print.preview.PreviewFragment;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.menu.LocalPrintMenu;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.webbrowser.BrowserReferences;
import com.hp.android.print.webbrowser.history.RecentWebPageStore;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.PageUrl;
import com.hp.eprint.options.PaperSize;

import java.io.File;
import java.util.ArrayList;

public class WebPreviewFragment extends PreviewFragment {

    /**
     * Also serves as the tag of the OPEN_PREVIEW pending action pushed in newInstance.
     */
    public final static String TAG = WebPreviewFragment.class.getName();


    /**
     * On phones it rebuilds the phone controls, otherwise it hides the thumbnail pager.
     */
    private void updateControlsForLayout() {
        if (DialogUtils.isPortraitRequired()) {
            setupSmartPhoneControls();
        } else {
            hideThumbnailPager();
        }
    }

    /**
     * Each URI becomes a File built from its path only, so the URIs must name local files; the
     * scheme and any query are dropped. The method also records an OPEN_PREVIEW pending action
     * through addIfTopIsNotTheSame before returning.
     */
    public static WebPreviewFragment newInstance(final ArrayList<Uri> pageList) {
        Logger.info(TAG, "::newInstance");
        final ArrayList<File> imageList = new ArrayList<>();
        final Bundle args = new Bundle();
        for (Uri uri : pageList) {
            imageList.add(new File(uri.getPath()));
        }
        final JobDetails jobDetails = new JobDetails(imageList, FileType.getEprintWebType());
        args.putParcelable("EXTRA_JOB", jobDetails);
        WebPreviewFragment webPreviewFragment = new WebPreviewFragment();
        webPreviewFragment.setArguments(args);
        PendingActionsManager.getCurrent().addIfTopIsNotTheSame(new PendingAction(PendingAction.ActionType.OPEN_PREVIEW, TAG));

        return webPreviewFragment;
    }

    @Override
    public void showPreview() {
        // Subclasses skip this step, so only a plain web preview records the absolute path of its
        // first page as a visit, and it does so before the base shows the preview.
        if (getClass().equals(WebPreviewFragment.class)) {
            new RecentWebPageStore().recordVisit(getFirstPrintable().getFile().getAbsolutePath());
        }
        super.showPreview();
    }

    /**
     * Shows the page total in the label; pageTotalText has to be bound first, which
     * setupViewControls does.
     */
    public void showPageTotal() {
        pageTotalText.setText(String.valueOf(getPrintableList().size()));
    }

    /**
     * Web pages have a fixed size, so a change of the media width needs no work.
     */
    @Override
    public void onMediaWidthChanged(int mediaWidth) {
    }

    @Override
    protected PaperSize adjustPaperSettings(PaperSize paperSize) {
        // A null paper size falls back to PaperSize.getDefault(); any other size is kept as given.
        return paperSize != null ? paperSize : PaperSize.getDefault();
    }

    /**
     * Page selection triggers no work in this fragment.
     */
    @Override
    public void onPageSelected(int i) {
    }

    @Override
    protected void applyJobDetails(JobDetails jobDetails) {
        super.applyJobDetails(jobDetails);
        // After the base applies the job, the adapter is told to redraw so the pager shows the new
        // pages; previewAdapter must already be set at this point.
        previewAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onError(PreviewFragment.ErrorState aError) {
        // The generic load message covers UNABLE_TO_LOAD_IMAGE and any state not listed below.
        int errorMesgId = R.string.cErrorLoadPreviewImage;
        super.setErrorState(aError);
        switch (aError) {
            case SDCARD_UNMOUNTED:
                errorMesgId = R.string.cSDcardNotAvailable;
                break;
            case IMAGE_TOO_SMALL:
                // A too-small image also reports an analytics page through a service start before
                // its message is chosen.
                Intent intent = AnalyticsIntents.pageIntent(PageUrl.URL_ERROR_SMALLER_IMAGE);
                fragmentActivity.startService(intent);
                errorMesgId = R.string.cSmallImage;
                break;
            default:
                break;
        }
        // Any dismissal of the error dialog finishes the host activity, so every error path here
        // ends the preview.
        DialogUtils.showErrorDialog(fragmentActivity, errorMesgId).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                fragmentActivity.finish();
            }
        });

    }


    @Override
    protected void setupTabletControls() {
        // The tablet menu needs rootView, which onCreateView sets; before that point this call
        // does nothing.
        if (rootView != null) {
            previewMenu = new LocalPrintMenu(this, rootView, getJobDetails());
        }
    }


    @Override
    protected void setupViewControls() {
        super.setupViewControls();
        // Labels are bound only while the fragment is attached and has a view; otherwise the call
        // only logs.
        if (getActivity() != null && getView() != null) {
            pageTotalText = (TextView) getView().findViewById(R.id.preview_doc_lbl_total_page);
            pageNumberText = (TextView) getView().findViewById(R.id.preview_doc_lbl_current_page);
            // currentPage is zero-based, so currentPage 0 shows "1".
            int page = currentPage+1;
            pageNumberText.setText(String.valueOf(page));
            // This must come after pageTotalText is bound above.
            showPageTotal();
        } else {
            Logger.verbose(TAG, "Unable to get the activity");
        }

    }

    @Override
    protected int getThumbnailPagerId() {
        return R.id.preview_pager_thumbnail;
    }

    @Override
    protected int getPreviewPagerId() {
        return R.id.preview_pager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reports the single-page preview view to analytics through a service start.
        final Intent intent = AnalyticsIntents.pageIntent(PageUrl.URL_PREVIEW_SINGLE);
        fragmentActivity.startService(intent);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result that carries data redraws the pager and jumps back to the first page; null data
        // or a missing pager leaves it as it is.
        if (previewPager != null && data != null) {
            previewPager.getAdapter().notifyDataSetChanged();
            previewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // For a plain web preview, the host intent's PRINT_EMAIL_BODY extra is set to false;
        // subclasses leave it untouched.
        if (!(this instanceof EmailPreviewFragment)) {
            activity.getIntent().putExtra("com.hpeprint.intent.extra.PRINT_EMAIL_BODY", false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinds the labels, then reapplies the phone or tablet controls for the new
        // configuration.
        setupViewControls();
        updateControlsForLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching. rootView is stored because setToolbarVisible,
        // setupTabletControls and onError's callers rely on it.
        rootView = inflater.inflate(com.hp.android.print.R.layout.web_preview, container, false);
        // The toolbar starts hidden; this must follow the inflate, since setToolbarVisible reads
        // rootView.
        setToolbarVisible(false);
        final TextView txtTitle = (TextView) rootView.findViewById(com.hp.android.print.R.id.txt_app_title);
        // Only on tablets does tapping the title close the preview through closeListener.
        if (DialogUtils.isTablet()) {
            txtTitle.setOnClickListener(closeListener);
        }


        scrollRight();
        return rootView;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared BrowserReferences are cleared only when the activity is finishing. A destroy
        // while the activity lives on keeps the fragment, the web view and the zoom, which is
        // reset to 0 only here.
        if (fragmentActivity.isFinishing()){
        BrowserReferences.getInstance().setFragment(null);
        BrowserReferences.getInstance().setWebView(null);
        BrowserReferences.getInstance().setZoom(0.0F);
        }

    }


    /**
     * Shows or hides the print settings toolbar until the menu has a printer to show it for.
     */
    private void setToolbarVisible(boolean visible) {
        View toolbar = rootView.findViewById(R.id.preview_ctn_menu_toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void refreshPreview() {
        Logger.info(TAG, "::onEnvironmentChanged");
        // Order matters: labels first, then the thumbnail pager is shown, then the first page is
        // checked.
        setupViewControls();
        showThumbnailPager();
        // A null or empty page list counts as a load failure.
        if (getPrintableList() != null && getPrintableList().size() != 0) {
            // The validity and size checks run only while EprintApplication's enabled flag is set;
            // otherwise the first page is shown without checks.
            if (EprintApplication.getEnabledFlag()){
                Logger.info(TAG, " position 0 :" + getFirstPrintable());
                // A missing first printable, or a path that FileUtils.isValidFile rejects, gives
                // UNABLE_TO_LOAD_IMAGE, and the return stops before showPreview.
                if (getFirstPrintable() == null || !FileUtils.isValidFile(getFirstPrintable().getFile().getPath())) {
                    onError(ErrorState.UNABLE_TO_LOAD_IMAGE);
                    return;
                }
                // Only the first page is size-checked; if isLargeEnough rejects it,
                // IMAGE_TOO_SMALL is raised.
                if (!GalleryImageUtils.isLargeEnough(getFirstPrintable().getFile().getAbsolutePath())) {
                    onError(ErrorState.IMAGE_TOO_SMALL);
                    return;
                }
            }
            showPreview();
            // On tablets this hides the thumbnail pager that was shown at the start of this
            // method; on phones it rebuilds the phone controls.
            updateControlsForLayout();
        }else{
            onError(ErrorState.UNABLE_TO_LOAD_IMAGE);
        }
    }
}
