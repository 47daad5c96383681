/*
 * Hosts a single child preview slot that first shows a rendering fragment for the file URI in its
 * arguments and, when that fragment reports the render is done, swaps in a PDF preview of the
 * produced files. The hosting activity must implement OnContainerFragmentLoaded, which is told to
 * scroll right after the swap. Layout params given through Resizable are kept in a field, so the
 * current child and any child created later get the same size. Resize and cancel calls go only to
 * the child that is current.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.OnContainerFragmentLoaded;
import com.hp.android.print.R;

import java.util.ArrayList;

public class RenderContainerFragment extends BaseFragment implements
        RenderPreviewFragment.RenderPreviewCallback, Resizable {
    public static final String TAG = RenderContainerFragment.class.getName();
    private static final String TAG_RENDER = "Render";
    private OnContainerFragmentLoaded onFragmentLoadedCallback;
    private PdfPreviewFragment pdfPreviewFragment;
    private RenderPreviewFragment renderPreviewFragment;
    /**
     * Last params passed to setCustomLayoutParams; while null, children are created without custom
     * params and keep their own layout.
     */
    private ViewGroup.LayoutParams layParams;

    public RenderContainerFragment() {
    }

    /**
     * Stores the URI under TAG_RENDER, the key onActivityCreated reads back, so instances must
     * come from this factory and not the empty constructor.
     */
    public static RenderContainerFragment newInstance(Uri file) {
        Bundle argument = new Bundle();
        argument.putParcelable(TAG_RENDER, file);
        RenderContainerFragment fragment = new RenderContainerFragment();
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_fragment, container, false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            onFragmentLoadedCallback = (OnContainerFragmentLoaded) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity named in the message, so a host without the interface
            // fails at attach time rather than later at the scrollRight call.
            throw new ClassCastException(activity.toString() + " must implement "
                    + OnContainerFragmentLoaded.class.getName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment);

        // A non-null child means the fragment manager restored one after re-creation, so no new
        // render is started and renderPreviewFragment stays null.
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            renderPreviewFragment = RenderPreviewFragment.newInstance((Uri) getArguments()
                    .getParcelable(TAG_RENDER));

            if (layParams != null) {
                renderPreviewFragment.setCustomLayoutParams(layParams);
            }

            fragmentTransaction.replace(R.id.fragment, renderPreviewFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onRenderComplete(ArrayList<Uri> files, String originalFileName) {
        // Cleared first, so cancelRenderOperation does nothing once rendering has finished.
        renderPreviewFragment = null;
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The new PDF preview gets the saved params before commit, so it is laid out at the
        // container's size from the start.
        pdfPreviewFragment = PdfPreviewFragment.newInstance(files, false, originalFileName);

        if (layParams != null) {
            pdfPreviewFragment.setCustomLayoutParams(layParams);
        }

        fragmentTransaction.replace(R.id.fragment, pdfPreviewFragment);
        fragmentTransaction.commit();
        onFragmentLoadedCallback.scrollRight();
    }

    public void cancelRenderOperation() {
        if (renderPreviewFragment != null) {
            renderPreviewFragment.cancelRenderOperation();
        }
    }

    @Override
    public void setCustomLayoutParams(ViewGroup.LayoutParams customLayoutParams) {
        layParams = customLayoutParams;

        if (renderPreviewFragment != null) {
            renderPreviewFragment.setCustomLayoutParams(customLayoutParams);
        }

        if (pdfPreviewFragment != null) {
            pdfPreviewFragment.setCustomLayoutParams(customLayoutParams);
        }
    }

    @Override
    public void resizeFragmentSize() {

        // Both checks are needed: a child that has been created but is not yet attached is
        // skipped.
        if (renderPreviewFragment != null && renderPreviewFragment.isAdded()) {
            renderPreviewFragment.resizeFragmentSize();
        }

        if (pdfPreviewFragment != null && pdfPreviewFragment.isAdded()) {
            pdfPreviewFragment.resizeFragmentSize();
        }
    }

}
