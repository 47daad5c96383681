/*
 * Hosts the gallery screen: an album list and a photo grid as child fragments, plus a print button
 * that opens a photo preview of the selected images. Selection changes arrive from the grid
 * through onPhotoSelectionChanged and are recorded in the album list fragment. The print button is
 * enabled only while that fragment reports at least one selected URI. The preview is added to the
 * child back stack under the tag "PreviewTag", which onReady pops, and the hosting activity must
 * implement PrintPreviewListener, stored in onAttach and told of header and paging changes.
 */
package com.hp.android.print.gallery;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.android.print.PrintPreviewListener;
import com.hp.android.print.R;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.photo.PhotoPreviewFragment;
import com.hp.eprint.views.PreviewBaseActivity;

import java.util.ArrayList;

public class GalleryFragment extends PreviewBaseActivity implements
        PhotoGalleryFragment.Callbacks,
        PhotoGridFragment.GridHost {

    public static final String TAG = GalleryFragment.class.getName();
    private PrintPreviewListener galleryCallbacks;
    private PhotoGalleryFragment albumListFragment;
    private View photoGridContainerLayout;
    private TextView printButton;

    /**
     * Disables the button once the preview is shown; canHandleBack enables it again when backing
     * out still leaves entries on the stack.
     */
    private final View.OnClickListener printClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ArrayList<Uri> uris = albumListFragment.getSelectedUris();
            showPreview(uris);
            printButton.setEnabled(false);
        }
    };


    /**
     * The button also stays disabled while the album list fragment has not been created.
     */
    private void updatePrintButton() {
        if (albumListFragment != null
                && albumListFragment.getSelectedUris().size() > 0) {
            printButton.setEnabled(true);
        } else {
            printButton.setEnabled(false);
        }
    }


    @Override
    public void onEmpty() {
    }


    @Override
    public void onAlbumSelected(ImageBucket ab) {
        PhotoGridFragment newFrag = (PhotoGridFragment) getChildFragmentManager().findFragmentById(R.id.photo_grid_container);

        // When the two values are equal the call does nothing; otherwise any preview is closed
        // first and the new grid replaces the old one as a back stack entry.
        if (newFrag.getBucketSize() != ab.getBucketId()) {
            onReady();
            updatePrintButton();
            photoGridContainerLayout.setVisibility(View.VISIBLE);
            newFrag = PhotoGridFragment.newTabletInstance(ab);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.photo_grid_container, newFrag);
            ft.addToBackStack(null);
            ft.commit();
            // Runs the replacement at once so the new grid is in place before the header is
            // updated.
            getChildFragmentManager().executePendingTransactions();
            // updating header
            galleryCallbacks.onSettingsClicked();
        }
    }


    public void showPreview(ArrayList<Uri> photos) {
        // Removes an existing preview first, so a second preview replaces the first instead of
        // stacking on top of it.
        onReady();
        PhotoPreviewFragment newFrag = PhotoPreviewFragment.newInstance(photos);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The same tag names both the back stack entry and the fragment, which lets onReady pop it
        // by name and getCurrentFragment find it.
        ft.addToBackStack("PreviewTag");
        ft.add(R.id.gallery_container, newFrag, "PreviewTag");
        ft.commit();
        getChildFragmentManager().executePendingTransactions();

        // updating header
        galleryCallbacks.onSettingsClicked();
    }


    @Override
    public void onPhotoSelectionChanged(boolean selected, Uri photoUri,
            GalleryImage img, ImageBucket ab) {
        albumListFragment.toggleSelection(ab, img, selected, photoUri);
        onReady();
        updatePrintButton();
    }


    @Override
    public void onReady() {
        // POP_BACK_STACK_INCLUSIVE also removes the "PreviewTag" entry itself and anything above
        // it; with no such entry nothing is popped.
        getChildFragmentManager().popBackStack("PreviewTag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


    @Override
    protected PrintPreviewFragment getCurrentFragment() {
        return (PrintPreviewFragment) getChildFragmentManager().findFragmentByTag("PreviewTag");
    }


    @Override
    protected boolean canHandleBack() {
        boolean handled = false;
        FragmentManager fm = getChildFragmentManager();
        // With an empty stack false is returned and back handling is left to the caller.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            // popBackStack is asynchronous, so this count still includes the entry just queued for
            // removal; a value of 1 or less means the stack is about to be empty, so the grid is
            // hidden and the host is told the flow was cancelled.
            if (getChildFragmentManager().getBackStackEntryCount() <= 1) {
                galleryCallbacks.onCancelClicked();
                photoGridContainerLayout.setVisibility(View.GONE);
            } else {
                printButton.setEnabled(true);
            }
            handled = true;
        }
        return handled;
    }


    @Override
    public int getSelectedCount() {
        // A null list and an empty list both give 0.
        if (albumListFragment.getSelectedUris() == null) {
            return 0;
        }
        return albumListFragment.getSelectedUris().size();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation the fragment manager restores the child fragments, so they are added
        // only the first time; the grid starts with no album.
        albumListFragment = (PhotoGalleryFragment) getChildFragmentManager().findFragmentByTag(PhotoGalleryFragment.TAG);
        if (albumListFragment == null) {
            albumListFragment = new PhotoGalleryFragment();
            PhotoGridFragment tabletGridFragment = PhotoGridFragment.newTabletInstance(null);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.album_list_container, albumListFragment, PhotoGalleryFragment.TAG);
            ft.replace(R.id.photo_grid_container, tabletGridFragment);

            ft.commit();
        }

        // galleryCallbacks was set in onAttach, which runs before this method.
        galleryCallbacks.setHorizontalScrollEnabled(true);
        galleryCallbacks.onPageNameChanged(TAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast makes a host without the interface fail at attach time, with a message
            // naming the required interface.
            galleryCallbacks = (PrintPreviewListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " +
                                         PrintPreviewListener.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallery_container, container, false);
        // These views are kept in fields because the click listener and the selection callbacks
        // change them later.
        printButton = (TextView) rootView.findViewById(R.id.txt_btn_print);
        printButton.setOnClickListener(printClickListener);
        photoGridContainerLayout = rootView.findViewById(R.id.photo_grid_container_layout);
        return rootView;
    }
}
