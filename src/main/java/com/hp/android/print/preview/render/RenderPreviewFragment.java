/*
 * Hosts one child preview in its own R.id.fragment container. The first child is a
 * PreviewRenderFragment for the URI given to newInstance. After showJobDetails, a
 * PdfPreviewFragment replaces it and inherits the URI child's preview controller. Layout params
 * and refresh calls from outside are forwarded to whichever children exist, and the stored params
 * are also applied to children created later. The host activity must implement
 * PrintPreviewListener; onAttach enforces this, and showJobDetails reports the switch through
 * onPrintClicked.
 */
package com.hp.android.print.preview.render;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.PrintPreviewListener;
import com.hp.android.print.R;
import com.hp.android.print.preview.BasePreviewFragment;
import com.hp.android.print.preview.LayoutAdjustable;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.pdf.PdfPreviewFragment;

/**
 * A fragment subclass which wraps one of two fragments: the URI {@link PreviewRenderFragment}, or the
 * {@link PdfPreviewFragment} once job details are shown.
 * <p/>
 * Requires the containing activity to implement {@link PrintPreviewListener}.
 * <p/>
 * Use the {@link #newInstance} factory method
 * to create an instance of this fragment.
 */
public class RenderPreviewFragment extends BasePreviewFragment implements LayoutAdjustable, JobDetailsListener {

    public static final String TAG = RenderPreviewFragment.class.getName();

    /**
     * Bundle key for the URI argument, read back in onActivityCreated.
     */
    private static final String ARGUMENT_KEY = "Render";

    /**
     * Last params passed to applyLayoutParams, kept so children created afterwards get the same
     * layout; null until the first call.
     */
    private ViewGroup.LayoutParams layoutParams;

    private PrintPreviewListener listener;

    /**
     * Set while the URI preview is the active child and cleared in showJobDetails, after which
     * getActiveFragment falls through to pdfFragment.
     */
    private PreviewRenderFragment uriFragment;

    private PdfPreviewFragment pdfFragment;

    public RenderPreviewFragment() {
    }

    /**
     * The URI goes into the arguments bundle rather than a field, so it survives when the
     * framework recreates the fragment.
     */
    public static RenderPreviewFragment newInstance(Uri uri) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARGUMENT_KEY, uri);
        RenderPreviewFragment render = new RenderPreviewFragment();
        render.setArguments(arguments);
        return render;
    }

    public PrintPreviewFragment getActiveFragment() {
        // Returns the URI child while it is set, then the PDF child, or null if neither has been
        // created.
        return uriFragment != null ? uriFragment : pdfFragment;
    }

    @Override
    public void applyLayoutParams(ViewGroup.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
        // Both children are checked because either reference may be null, depending on whether the
        // switch to the PDF child has happened.
        if (uriFragment != null) {
            uriFragment.applyLayoutParams(layoutParams);
        }
        if (pdfFragment != null) {
            pdfFragment.applyLayoutParams(layoutParams);
        }
    }

    @Override
    public void showJobDetails(JobDetails jobDetails) {
        // The PDF child replaces the URI child in the same container and takes over its preview
        // controller, so the preview state carries across the swap.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        pdfFragment = PdfPreviewFragment.newInstance(jobDetails);
        pdfFragment.setPreviewController(uriFragment.getPreviewController());
        if (layoutParams != null) {
            pdfFragment.applyLayoutParams(layoutParams);
        }
        transaction.replace(R.id.fragment, pdfFragment);
        transaction.commit();
        // The activity is told after the replacement is scheduled, so the PDF child is already
        // assigned when onPrintClicked runs.
        listener.onPrintClicked();

        // Finished with this fragment
        uriFragment = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only creates the child when the container is empty, so a restored child is not replaced;
        // a restored URI child is reassigned to uriFragment instead.
        if (getChildFragmentManager().findFragmentById(R.id.fragment) == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Reads back the URI stored by newInstance.
            uriFragment = PreviewRenderFragment.newInstance((Uri) getArguments().getParcelable(ARGUMENT_KEY));
            if (layoutParams != null) {
                uriFragment.applyLayoutParams(layoutParams);
            }
            transaction.replace(R.id.fragment,uriFragment);
            transaction.commit();
        } else if (getChildFragmentManager().findFragmentById(R.id.fragment) instanceof PreviewRenderFragment) {
            uriFragment = (PreviewRenderFragment) getChildFragmentManager().findFragmentById(R.id.fragment);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Casting here makes a host without the listener interface fail as soon as the
            // fragment attaches; the rethrown exception names both the activity and the required
            // interface.
            listener = (PrintPreviewListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+ " must implement "+PrintPreviewListener.class.getName());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Child transactions target the R.id.fragment container inside this inflated layout.
        return inflater.inflate(R.layout.activity_fragment, container, false);
    }

    @Override
    public void refresh() {
        // isAdded skips a child whose add transaction has not yet run or which has already been
        // replaced.
        if (uriFragment != null && uriFragment.isAdded()) {
            uriFragment.refresh();
        }
        if (pdfFragment != null && pdfFragment.isAdded()) {
            pdfFragment.refresh();
        }
    }

}
