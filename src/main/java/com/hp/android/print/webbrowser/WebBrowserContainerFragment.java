/*
 * Hosts the web browser fragment in a container and stacks print preview fragments above it.
 * Intents, job details and URLs to open are stored in a view model whose observers, set up in
 * onCreate, act on each value and clear pending state, while URI lists from the browser are shown
 * directly. Every preview is added under WebPreviewFragment.TAG and pushed onto the child back
 * stack, which getCurrentFragment, clearBackStack and canHandleBack depend on. The hosting
 * activity must implement PrintPreviewListener and is told when settings open and when horizontal
 * scrolling should be on.
 */
package com.hp.android.print.webbrowser;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.PrintPreviewListener;
import com.hp.android.print.R;
import com.hp.android.print.diagnosticsandusage.DiagnosticsAndUsageActivity;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.pdf.PdfPreviewFragment;
import com.hp.android.print.preview.render.JobDetailsListener;
import com.hp.android.print.preview.share.FilePreviewFragment;
import com.hp.android.print.preview.web.WebPreviewFragment;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.CollectionUtils;
import com.hp.android.print.utils.LiveDataObserver;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.views.BaseContainerFragment;

import java.util.ArrayList;

public class WebBrowserContainerFragment extends BaseContainerFragment
        implements JobDetailsListener, BrowserCallback {

    public static final String TAG = WebBrowserContainerFragment.class.getName();

    // the containing activity must implement this listener
    private PrintPreviewListener listener;

    /**
     * The launching activity's intent, read in onActivityCreated; showUris writes the page list
     * and the current URL into it.
     */
    private Intent intent;
    /**
     * Found by tag or created in onActivityCreated, so every method that uses it expects that to
     * have run.
     */
    private WebBrowserFragment browserFragment;
    private WebTabletContainerViewModel viewModel;

    public WebBrowserContainerFragment() {
    }

    /**
     * Adds a global layout listener that calls onPrintClicked on the first layout pass of the view
     * and then removes itself.
     */
    private void addLayoutListener(View v) {
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if(listener != null) {
                    listener.onPrintClicked();
                }
            }
        });
    }

    private void showUris(ArrayList<Uri> uris) {
        if (CollectionUtils.isNotEmpty(uris)) {
            // Stored under the key showIntent reads, so the activity's intent keeps the rendered
            // pages.
            intent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uris);
            setBusy();

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            WebPreviewFragment previewFragment = WebPreviewFragment.newInstance(uris);
            // Pushing under WebPreviewFragment.TAG lets clearBackStack pop this entry and
            // everything above it by name.
            transaction.addToBackStack(WebPreviewFragment.TAG);
            transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            transaction.add(R.id.web_container, previewFragment, WebPreviewFragment.TAG);
            transaction.commit();
            // Executed now rather than later so previewFragment.getView() below already returns
            // the preview's view.
            fragmentManager.executePendingTransactions();

            listener.onSettingsClicked();
            browserFragment.setShadowClickListener();

            // Calls listener.onPrintClicked once, after the preview's first layout pass.
            addLayoutListener(previewFragment.getView());

            // Keeps the browser's current URL under the same key that onActivityCreated and
            // onActivityResult read.
            intent.putExtra("WEB_URI_KEY", browserFragment.getSavedUrl());
        }
    }

    private void showIntent(@NonNull Intent intent) {
        // Pops any earlier preview so the new one is the only one stacked.
        clearBackStack();
        setBusy();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Uri firstUri = null;
        ArrayList<Uri> uris = null;

        Bundle extras = intent.getExtras();
        if (extras != null) {
            uris = extras.getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");
            // Only the first URI decides whether a preview is added; the whole list is handed to
            // the preview fragment. With no extras or an empty list nothing is added.
            if (uris != null && !uris.isEmpty()) {
                firstUri = uris.get(0);
            }
        }
        if (firstUri != null) {
            PrintPreviewFragment printPreviewFragment = FilePreviewFragment.createPreviewFragment(uris, firstUri);
            transaction.addToBackStack(WebPreviewFragment.TAG);
            transaction.add(R.id.web_container, printPreviewFragment, WebPreviewFragment.TAG);
            transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            transaction.commit();
            fragmentManager.executePendingTransactions();
            listener.onSettingsClicked();
        }
    }

    /**
     * Pops every back stack entry up to and including the one named WebPreviewFragment.TAG.
     */
    private void clearBackStack() {
        getChildFragmentManager().popBackStackImmediate(WebPreviewFragment.TAG, FragmentManager
                .POP_BACK_STACK_INCLUSIVE);
    }

    private void resetBrowser() {
        browserFragment.hideHistoryIfShown();
    }

    /**
     * Busy mode turns on the activity's horizontal scrolling and shades the browser while a
     * preview is on top; clearBusy undoes both.
     */
    private void setBusy() {
        listener.setHorizontalScrollEnabled(true);
        browserFragment.showShadow();
    }

    private boolean hasPreviewFragment() {
        // True while any fragment tagged WebPreviewFragment.TAG is attached.
        return getCurrentFragment() != null;
    }

    private void clearBusy() {
        listener.setHorizontalScrollEnabled(false);
        browserFragment.hideShadow();
    }

    @Override
    public void handleIntent(Intent intent) {
        // Only stored here; the intent observer registered in onCreate shows the preview.
        viewModel.setIntentData(intent);
    }

    @Override
    public void showJobDetails(JobDetails jobDetails) {
        viewModel.setJobDetails(jobDetails);
    }

    @Override
    public void handleUris(ArrayList<Uri> uris) {
        // A null list is ignored; an empty one reaches showUris, which adds nothing.
        if (uris != null) {
            browserFragment.hideHistoryIfShown();
            viewModel.clearIntent();
            showUris(uris);
        }
    }

    public boolean isHistoryShown() {
        return browserFragment != null && browserFragment.isHistoryShown();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent != null ? intent.getExtras() : null;
        // A missing intent, extras or key yields a null URI.
        Uri uri = extras != null ? (Uri) extras.getParcelable("WEB_URI_KEY") : null;
        viewModel.setUri(uri);
    }

    @Override
    public void onCancel() {
    }

    @Override
    protected PrintPreviewFragment getCurrentFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(WebPreviewFragment.TAG);
        return (PrintPreviewFragment) fragment;
    }

    @Override
    protected boolean canHandleBack() {
        // Back first closes the history list if it is open, then pops one preview, or pops the
        // last entry when exactly one remains with no tagged preview. It returns true only when
        // something was popped, so closing the history alone returns false.
        boolean handled = false;
        if (isHistoryShown()) {
            resetBrowser();
        }
        if (hasPreviewFragment()) {
            getChildFragmentManager().popBackStackImmediate();
            clearBusy();
            handled = true;
        } else if (getChildFragmentManager().getBackStackEntryCount() == 1) {
            getChildFragmentManager().popBackStackImmediate();
            clearBusy();
            handled = true;
        }

        return handled;
    }

    /**
     * If data usage has not been accepted, this starts the diagnostics screen with its request
     * code. The browser fragment is then reused by its tag when it survived recreation, or created
     * with the intent's URI.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept so showUris can add extras to the same intent later.
        intent = getActivity().getIntent();
        if (!EprintApplication.getDiagnosticsManager().isDataUsageAccepted()) {
            Intent myIntent = new Intent();
            myIntent.setClass(getActivity(), DiagnosticsAndUsageActivity.class);
            ActivityLauncher.startForResult(this, myIntent, DiagnosticsAndUsageActivity.REQUEST_CODE);
        }

        Uri uri = intent.getParcelableExtra("WEB_URI_KEY");
        FragmentManager fragmentManager = getChildFragmentManager();
        browserFragment = (WebBrowserFragment) fragmentManager.findFragmentByTag(WebBrowserFragment.TAG);
        if (browserFragment == null) {
            browserFragment = WebBrowserFragment.newInstance(uri);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.web_container, browserFragment, WebBrowserFragment.TAG);
            transaction.commit();
        }
        // Tells the activity which page is shown, passing this class's name.
        listener.onPageNameChanged(TAG);
        // Scrolling starts off and is turned on only while a preview makes the fragment busy.
        listener.setHorizontalScrollEnabled(false);
    }

    /**
     * The request code matches the request from onActivityCreated. If the user declines, the activity is
     * finished. If the user accepts, the intent URI is loaded through the view model.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DiagnosticsAndUsageActivity.REQUEST_CODE) {
            if (EprintApplication.getDiagnosticsManager().isDataUsageAccepted()) {
                Intent prevIntent = getActivity().getIntent();
                Uri uri = prevIntent.getParcelableExtra("WEB_URI_KEY");
                // Passed through the view model so its observer loads the URL into the browser
                // fragment and clears it.
                viewModel.setUri(uri);
            } else {
                Logger.error(TAG, "Data usage is not accepted, finishing");
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Cast from the activity rather than the context argument; an activity without the
            // interface fails here with a message naming it.
            listener = (PrintPreviewListener) getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(
                    getActivity().toString() + " must implement " + PrintPreviewListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModelProviders.of(this, com.hp.android.print.webbrowser.WebTabletContainerViewModel.containerFactory(savedInstanceState)).get(com.hp.android.print.webbrowser.WebTabletContainerViewModel.class);

        // A new job's preview supersedes any stored intent, which is cleared before the PDF
        // preview is shown.
        viewModel.getJobDetails().observe(this, new LiveDataObserver<JobDetails>() {
            @Override
            public void onNonNullChanged(@NonNull JobDetails jobDetails) {
                viewModel.clearIntent();
                showPdfPreview(jobDetails);
            }
        });
        viewModel.getIntentData().observe(this, new Observer<Intent>() {
            @Override
            public void onChanged(@Nullable Intent intent) {
                // Null means nothing is stored, so nothing is shown.
                if (intent != null) {
                    viewModel.clearIntent();
                    showIntent(intent);
                }
            }
        });
        viewModel.getUri().observe(this, new LiveDataObserver<Uri>() {
            @Override
            protected void onNonNullChanged(@NonNull Uri uri) {
                // Observers owned by this fragment are first called when it starts, after
                // onActivityCreated has set browserFragment.
                browserFragment.loadUri(uri);
                viewModel.clearUri();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_tablet_container, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no detached activity; the methods that call listener
        // expect it to be attached.
        listener = null;
    }

    private void showPdfPreview(@NonNull JobDetails jobDetails) {
        // As in showIntent, any earlier preview is popped first so the PDF preview replaces it.
        clearBackStack();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(WebPreviewFragment.TAG);
        Fragment webPreviewFragment = PdfPreviewFragment.newInstance(jobDetails);
        transaction.add(R.id.web_container, webPreviewFragment, WebPreviewFragment.TAG);
        transaction.commit();
        // Runs the transaction immediately instead of on a later pass of the main loop.
        fragmentManager.executePendingTransactions();

        listener.onSettingsClicked();
    }
}
