/*
 * Hosts the tablet file browser. On a fresh start it commits a file browser fragment into its own
 * layout. Listing and preview fragments are then added into the activity's files container and
 * recorded on the child back stack under a tag name. Preview entries use "Preview", and listings
 * use "MyFiles" or the tag of the listing that was clicked. Each browser callback pops the stack
 * back to a tag before pushing its new fragment, so a tag marks a level that is replaced as a
 * whole. The host activity must implement OnContainerFragmentLoaded. It is told when the container
 * is ready and asked to scroll right after each push.
 */
package com.hp.android.print.file;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.OnContainerFragmentLoaded;
import com.hp.android.print.R;
import com.hp.android.print.job.CloudRenderService;
import com.hp.android.print.preview.pdf.PdfPreviewFragment;
import com.hp.android.print.preview.render.RenderPreviewFragment;
import com.hp.android.print.preview.LayoutAdjustable;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.views.TabletContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserTabletContainer extends TabletContainer implements FileBrowserFragment.FileEventListener {

    /**
     * Back stack name for preview entries. An inclusive pop to it removes the preview and anything
     * pushed after it.
     */
    private static final String PREVIEW_TAG = "Preview";
    private static final String MY_FILES_TAG = "MyFiles";
    /**
     * Assigned in onCreateView; showNewFragment and clearStackUntilTag need it, so they must not
     * run before the view exists.
     */
    private FragmentManager fragmentManager;
    private OnContainerFragmentLoaded onFragmentLoadedCallback;
    private View view;
    private FileBrowserFragment fileBrowserFragment;

    /**
     * Only set for search previews that are LayoutAdjustable. The reference stays after the
     * preview is popped, so users check isAdded before touching it.
     */
    private LayoutAdjustable previewFragment;
    public static final String TAG = FileBrowserTabletContainer.class.getName();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        fragmentManager = getChildFragmentManager();
        view = inflater.inflate(R.layout.file_browser_container, container, false);
        // Records a file browser page view by starting the analytics service with the intent
        // AnalyticsAPI builds.
        getActivity().startService(AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_FILE_BROWSER));

        return view;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a readable message,
            // instead of later at the first callback.
            onFragmentLoadedCallback = (OnContainerFragmentLoaded) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnContainerFragmentLoaded.class.getName());
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the framework restores the child fragment itself, so only the reference
        // is looked up by tag. Adding it again would stack a second copy.
        if (savedInstanceState == null) {
            fileBrowserFragment = FileBrowserFragment.withLightStyle();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.file_browser_container, fileBrowserFragment, FileBrowserFragment.TAG);
            fragmentTransaction.commit();
        } else {
            fileBrowserFragment = (FileBrowserFragment) getChildFragmentManager().findFragmentByTag(FileBrowserFragment.TAG);
        }

        // Runs on both fresh and restored starts, so the host always learns the container is ready
        // and has horizontal scrolling enabled.
        onFragmentLoadedCallback.onFragmentLoaded(FileBrowserHostFragment.TAG);
        onFragmentLoadedCallback.setHorizontalScrollEnabled(true);
    }

    /**
     * Adds the fragment into the activity's home_screen_files_container with a slide animation and
     * records it on the back stack under tagName, so clearStackUntilTag can pop it later.
     * executePendingTransactions applies the add at once, so the fragment is attached before the
     * host scrolls.
     */
    private void showNewFragment(final Fragment fragment, CharSequence tagName, Boolean searchPreview) {
        final ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(R.id.home_screen_files_container);
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Sizing runs here before the commit, while the fragment may have no view yet;
        // setCustomDimen handles that case.
        if (tagName.equals(PREVIEW_TAG) && searchPreview && (fragment instanceof LayoutAdjustable)) {
            UiUtils.hideKeyboard(getActivity(), viewGroup.getApplicationWindowToken());
            previewFragment = (LayoutAdjustable) fragment;
            setCustomDimen(fragment);
        }
        ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        ft.addToBackStack(tagName.toString());
        ft.add(viewGroup.getId(), fragment);
        ft.commit();
        fragmentManager.executePendingTransactions();
        onFragmentLoadedCallback.scrollRightLater();
    }

    /**
     * The preview width is the screen width minus the menu width in portrait, and minus the share
     * panel as well in landscape. For example, a 1280 screen with a 300 menu and a 400 share panel
     * gives 980 in portrait and 580 in landscape. The height always fills the parent, and the
     * caller must pass a LayoutAdjustable.
     */
    private void setCustomDimen(Fragment previewFragment) {
        ViewGroup.LayoutParams params = null;
        final int widthPreview = UiUtils.getScreenWidth(getActivity());
        final int widthShareFile = getResources().getDimensionPixelSize(R.dimen.fragment_share_file_width);
        final int widthMenu = getResources().getDimensionPixelSize(R.dimen.main_menu_fragment_width);
        int previewWidth = 0;

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            previewWidth = widthPreview - widthMenu;
        } else {
            previewWidth = widthPreview - widthShareFile - widthMenu;
        }

        // A fragment that has not been created yet has no view, so new FrameLayout params are
        // built instead of reusing the view's own.
        if (previewFragment.getView() != null) {
            params = previewFragment.getView().getLayoutParams();
        }

        if (params != null) {
            params.width = previewWidth;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params = new FrameLayout.LayoutParams(previewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ((LayoutAdjustable) previewFragment).applyLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the width for the new orientation only while the preview is still attached.
        // The host is asked to scroll in either case.
        if (previewFragment != null && ((Fragment) previewFragment).isAdded()) {
            setCustomDimen((Fragment) previewFragment);
            previewFragment.refresh();
        }
        onFragmentLoadedCallback.scrollRightLater();
    }

    /**
     * Pops any preview first, so a new listing never sits above an old preview. The files are
     * passed as paths to a light-styled listing, which is pushed without preview sizing.
     */
    private void listFiles(CharSequence tagName, ArrayList<File> files) {
        clearStackUntilTag(PREVIEW_TAG);
        final ArrayList<String> paths = FileUtils.filesToPaths(files);
        final FilesNavigationFragment filesFragment = FilesNavigationFragment.newInstance(tagName, paths, FilesAdapter.STYLE_LIGHT);

        showNewFragment(filesFragment, tagName, false);
    }

    @Override
    public void onMyFilesClicked(final ArrayList<File> files) {
        Intent myFiles = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_FILE_BROWSER_MY_FILES);
        getActivity().startService(myFiles);
        // Pops the earlier MyFiles listing and everything above it, so repeated clicks replace the
        // listing instead of stacking copies.
        clearStackUntilTag(MY_FILES_TAG);
        listFiles(MY_FILES_TAG, files);
    }

    @Override
    public void onDirectoryClicked(final FilesNavigationFragment fragment, final File file) {
        // Pops back to the clicked listing's tag, then pushes the folder's direct children under
        // the same tag. The host is also asked to scroll right at once.
        clearStackUntilTag(fragment.getTagName());
        final ArrayList<File> files = FileSystemTools.scanDirContents(file);
        listFiles(fragment.getTagName(), files);
        onFragmentLoadedCallback.scrollRight();
    }

    @Override
    public void onFileTypeClick(FileType fileType){
        // Filters the cached disk file list by this type's mime types and shows the result as a
        // MyFiles listing, replacing any earlier one.
        clearStackUntilTag(MY_FILES_TAG);
        ArrayList<File> allFiles = FileSystemTools.getFilesFromDisk();
        List<MimeType> mimeType = fileType.getMimeTypes();
        MimeTypeFileFilter fileFilter = new MimeTypeFileFilter(mimeType);
        ArrayList<File> files = FileSystemTools.scanDiskContents(fileFilter, allFiles);
        listFiles(MY_FILES_TAG, files);
    }

    // pops the back stack down to and including the entries with this tag
    private void clearStackUntilTag(String tag) {
        // The immediate variant pops synchronously, so a push that follows in the same callback
        // sees the trimmed stack.
        fragmentManager.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // when the search field gains focus and no preview is shown, the file listings are removed from the stack
    @Override
    public void onFocusChangedInSearchField(boolean hasFocus) {
        if((previewFragment == null || !((Fragment) previewFragment).isAdded()) && hasFocus ){
            clearStackUntilTag(PREVIEW_TAG);
            clearStackUntilTag(MY_FILES_TAG);
        }
    }

    // when the search is dismissed, the preview and file listings are removed from the stack
    @Override
    public void onFileSearchDismiss() {
        clearStackUntilTag(PREVIEW_TAG);
        clearStackUntilTag(MY_FILES_TAG);
    }

    @Override
    public void onScreenAppear(CharSequence title) {
    }

    @Override
    public void onFileClicked(FilesNavigationFragment fragment, File file, Boolean searchPreview) {
        // With no listing fragment given, the stack is not trimmed to a listing and only the old
        // preview is removed.
        if(fragment != null) {
            clearStackUntilTag(fragment.getTagName());
        }

        // Keeps at most one preview on the stack.
        removePreview();
        final Uri fileUri = Uri.fromFile(file);
        final MimeType fileType = MimeType.fromUri(fileUri);
        ArrayList<Uri> files = new ArrayList<Uri>();
        files.add(fileUri);
        Fragment previewFragment;
        // Types that need rendering are previewed from the URI CloudRenderService builds for a
        // one-element list. All other types go straight to PdfPreviewFragment.
        if (fileType.requiresRender()) {
            final Uri uriPath = CloudRenderService.getRenderInputUri(files);
            previewFragment = RenderPreviewFragment.newInstance(uriPath);
        } else {
            previewFragment = PdfPreviewFragment.createFromUri(fileUri);
        }
        showNewFragment(previewFragment, PREVIEW_TAG, searchPreview);
}

    @Override
    public void onFilesFounded(boolean wasFound) {
    }

    /**
     *
     * @return false no new fragment in the stack or the last empty fragment in screen must be removed
     * so in this case onBackPressed allows to MainActivity to finish
     */
    @Override
    public boolean onBackPressed(){
        boolean result = true;
        // canFinish becomes true only when exactly one entry remains, which means this press
        // empties the stack.
        EprintTabletMainActivity.canFinish = false;
        if (getChildFragmentManager().getBackStackEntryCount() == 1){
             EprintTabletMainActivity.canFinish = true;
        }

        // With search open and an empty stack, back closes the search and returns true. Otherwise
        // the result is whether a pop happened, which is false on an empty stack.
        if (fileBrowserFragment.onSearchMode() && getChildFragmentManager().getBackStackEntryCount() == 0){
            EprintTabletMainActivity.canFinish = false;
            fileBrowserFragment.closeSearchView();
        } else {
            result = getChildFragmentManager().popBackStackImmediate();
        }
        return result;
    }

    /**
     * Drops the preview and anything pushed after it. The listings below are left in place.
     */
    public void removePreview(){
        clearStackUntilTag(PREVIEW_TAG);
    }
}
