/*
 * Previews a shared file on tablets: it reads the URI list from the activity intent, fills the
 * file name, size and icon views in the activity layout from the first URI, and places a preview
 * chosen by file type in its child slot. Images get a photo preview, PDFs a PDF preview, and other
 * files a render preview that calls onRenderComplete to be replaced by a PDF preview of the
 * rendered files. When a preview is placed or the configuration changes, setCustomDimen sets its
 * width to the screen width minus the side panels. A boolean intent extra is true while this
 * preview is shown.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.OnContainerFragmentLoaded;
import com.hp.android.print.R;
import com.hp.android.print.file.FileSystemTools;
import com.hp.android.print.job.CloudRenderService;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UiUtils;
import com.hp.eprint.views.TabletContainer;

import java.io.File;
import java.util.ArrayList;

public class ShareContainerFragment extends TabletContainer implements
        RenderPreviewFragment.RenderPreviewCallback {
    public static final String TAG = ShareContainerFragment.class.getName();
    /**
     * Intent extra key, set true when a preview is first placed and false when this view is
     * destroyed.
     */
    public static final String SHARE_TABLET_PREVIEW = "SHARE_TABLET_PREVIEW";
    private OnContainerFragmentLoaded onFragmentLoadedCallback;
    /**
     * Current child preview; it stays null when the intent has no URIs, and setCustomDimen must
     * only run after it is set.
     */
    PrintPreview previewFragment = null;
    private RenderPreviewFragment sharePreviewFragment;

    public ShareContainerFragment() {
    }

    public static ShareContainerFragment newInstance(Uri file) {
        Bundle argument = new Bundle();
        argument.putParcelable("Share", file);
        ShareContainerFragment fragment = new ShareContainerFragment();
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_container, container, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        getActivity().getIntent().putExtra(SHARE_TABLET_PREVIEW, false);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadFragment();
        onFragmentLoadedCallback.setHorizontalScrollEnabled(true);
        onFragmentLoadedCallback.onFragmentLoaded(TAG);
    }

    /**
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity) Keeps the activity
     *      as callback if it implements the Callback Interface
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnContainerFragmentLoaded) {
            onFragmentLoadedCallback = (OnContainerFragmentLoaded) activity;
        }
    }

    private void loadFragment() {

        ArrayList<Uri> uriPath = getActivity().getIntent().getExtras()
                .getParcelableArrayList("org.ralvino.intent.extra.DATA_ARRAY");

        // An absent or empty list leaves previewFragment null and places nothing.
        if (uriPath != null && uriPath.size() > 0) {

            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment);

            // Skipped after re-creation, when a child already fills the slot; previewFragment then
            // points at that existing child.
            if (fragment == null) {
                getActivity().getIntent().putExtra(SHARE_TABLET_PREVIEW, true);

                // Only the first URI decides the header details and the preview type; the whole
                // list is still handed to the preview.
                Uri file = uriPath.get(0);
                setFileProperties(file);

                previewFragment = getFragmentFromFileType(uriPath, file);
                FragmentTransaction fragmentTransaction = getChildFragmentManager()
                        .beginTransaction();
                // Runs before commit, so the new child already has its width when it is first laid
                // out.
                setCustomDimen();

                fragmentTransaction.replace(R.id.fragment, previewFragment);

                fragmentTransaction.commit();
                onFragmentLoadedCallback.scrollRight();
            } else {
                previewFragment = (PrintPreview) fragment;
            }

        }

    }

    /**
     * The image check comes before the MIME check, so a file FileUtils treats as an image always
     * gets the photo preview; other PDFs get the PDF preview, and everything else is rendered from
     * an input URI built from the whole list.
     */
    public static PrintPreview getFragmentFromFileType(ArrayList<Uri> uriPath, Uri file) {
        PrintPreview fragment;
        MimeType type = MimeType.fromUri(file);

        if (FileUtils.isImageFile(file.getPath())) {
            fragment = PhotoPreviewFragment.newInstance(uriPath);
        } else if (type == MimeType.PDF) {
            fragment = PdfPreviewFragment.newInstance(uriPath);
        }
        else {
            Uri uri = CloudRenderService.getRenderInputUri(uriPath);
            fragment = RenderPreviewFragment.newInstance(uri);
        }
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before any preview is placed there is nothing to size, so only the scroll callback runs.
        if (previewFragment != null) {
            setCustomDimen();
            previewFragment.resizeFragmentSize();
        }
        onFragmentLoadedCallback.scrollRight();
    }

    @Override
    public void onRenderComplete(ArrayList<Uri> files, String originalFileName) {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Replaces the render preview with a PDF preview of the rendered files; previewFragment is
        // updated first so the next resize or cancel reaches the new child.
        previewFragment = PdfPreviewFragment.newInstance(files, false, originalFileName);
        fragmentTransaction.replace(R.id.fragment, previewFragment);
        setCustomDimen();
        fragmentTransaction.commit();
    }

    public void cancelRenderOperation() {
        // Only a render preview has an operation to cancel; for photo and PDF previews this does
        // nothing.
        if (previewFragment instanceof RenderPreviewFragment) {
            ((RenderPreviewFragment) previewFragment).cancelRenderOperation();
        }

    }

    private void setCustomDimen() {
        // Example: on a 1280 px wide landscape screen with a 300 px share panel and a 200 px menu,
        // the preview gets 1280 - 300 - 200 = 780 px; in portrait only the menu width is
        // subtracted.
        int widthPreview = UiUtils.getScreenWidth(getActivity());
        int widthShareFile = getResources().getDimensionPixelSize(R.dimen.fragment_share_file_width);
        int widthMenu = getResources().getDimensionPixelSize(R.dimen.main_menu_fragment_width);

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            widthPreview = widthPreview - widthMenu;
        } else {
            widthPreview = widthPreview - widthShareFile - widthMenu;
        }

        // Only the width is fixed; the height fills the parent.
        FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(widthPreview,
                ViewGroup.LayoutParams.MATCH_PARENT);

        previewFragment.setCustomLayoutParams(layParams);
    }

    private void setFileProperties(Uri uriFile) {

        // Used only to get the file name from the URI path.
        File file = new File(uriFile.getPath());
        TextView fileName = (TextView) getActivity().findViewById(R.id.file_name);
        TextView fileSize = (TextView) getActivity().findViewById(R.id.file_size);
        Button btnBack = (Button) getActivity().findViewById(R.id.btn_return);
        ImageView fileType = (ImageView) getActivity().findViewById(R.id.file_type);

        int icon = FileSystemTools.getFileIconForPrinting(uriFile.getPath());

        fileType.setImageResource(icon);
        fileName.setText(file.getName());

        fileSize.setText(String.valueOf(FileUtils.getFormattedFileSize(uriFile)));

        // The back button finishes the whole activity rather than removing this fragment.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
