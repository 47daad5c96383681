/*
 * Hosts the photo picker. The album list sits in a left sliding menu, and the photo grid for the
 * chosen album sits in the content area. PhotoGalleryFragment owns the selected URIs. This
 * activity reacts to its callbacks and to grid selection changes, and it keeps the print button's
 * enabled state in step with the selection. Pressing print drops URIs whose files no longer exist,
 * then relaunches the incoming intent as a print action carrying the remaining images. NFC
 * handling is tied to the pause, resume and destroy lifecycle.
 */
package com.hp.android.print.gallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AlbumGalleryList extends FragmentActivity implements
        PhotoGalleryFragment.Callbacks, PhotoGridFragment.GridHost,
        SlidingMenu.OnClosedListener, SlidingMenu.OnOpenedListener {

    private static final String TAG = AlbumGalleryList.class.getName();

    private static final int REQUEST_FLAG = 1;
    private PhotoGalleryFragment albumFragment;
    private SlidingMenu slidingMenu;
    private TextView printButton;
    private View dividerLine;
    private ViewFlipper flipper;
    /**
     * Set once an album has been opened. Until then the back control leaves the menu alone.
     */
    private boolean photoOpened;
    /**
     * Cleared by onEmpty. From then on, both back paths close the activity.
     */
    private boolean atRoot = true;

    private NfcHelper nfcHelper;

    /**
     * Outside the root state this acts as back, which finishes the activity. At the root it
     * toggles the menu, but only after an album has been opened.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!atRoot)
                onBackPressed();
            else
                if (photoOpened)
                    slidingMenu.toggle();
        }
    };

    /**
     * getSelectedUris returns the fragment's own list, so removing the unavailable URIs here also
     * changes the selection the fragment holds. The list is passed to startPrint even when nothing
     * is selected.
     */
    private final View.OnClickListener printClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ArrayList<Uri> selectedUris = albumFragment.getSelectedUris();

            if (selectedUris.size() == 0)
                Logger.info(AlbumGalleryList.class.getName(), "No selected images to print, buddy!");
            else {
                int errorMessage = 0;

                List<Uri> notAvailable = findUnavailable();
                if (!notAvailable.isEmpty()) {
                    selectedUris.removeAll(notAvailable);

                    // If every selected file is gone, the message is cImagesNotFound. If some
                    // remain, it is cErrorFileNotAvailable. For example, with 3 selected and 1
                    // missing, 2 remain and the second message is shown.
                    errorMessage = selectedUris.isEmpty() ? R.string.cImagesNotFound : R.string.cErrorFileNotAvailable;
                    showError(errorMessage);
                }
            }
            startPrint(selectedUris);
        }
    };

    private void showError(int errorMessage) {
        DialogUtils.showMessageDialog(this, R.string.cOops, getString(errorMessage));
    }

    /**
     * Copies the launching intent so that its other extras travel along. The component is cleared
     * so the copy is resolved by its new action instead of being sent back to this activity.
     */
    private void startPrint(ArrayList<Uri> uris) {
        Intent intent = new Intent(getIntent());
        intent.setComponent(null);
        intent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uris);

        intent.setType(FileType.ALL_IMAGES.toString());
        intent.setAction("org.ralvino.intent.action.PRINT");
        ActivityLauncher.launch(this, intent);
    }

    private boolean isPathValid(String path) {
        return FileUtils.isValidFile(path);
    }

    /**
     * Looks up the print button again and attaches the listener that onCreate's lookup did not
     * set.
     */
    private void bindViews() {
        printButton = (TextView)findViewById(R.id.txt_btn_print);
        printButton.setOnClickListener(printClickListener);
    }

    /**
     * Works on a copy of the selection, because deselecting removes URIs from the fragment's list
     * and would change a list that is being iterated. Every missing file is also deselected in the
     * fragment, which updates its count and footer.
     */
    private List<Uri> findUnavailable() {
        List<Uri> notAvailable = new ArrayList<Uri>();

        List<Uri> selectedUris = new ArrayList<Uri>(albumFragment.getSelectedUris());
        for (Uri uri : selectedUris) {
            if (!isPathValid(uri.getPath()))
                notAvailable.add(uri);
        }

        for (Uri uri : notAvailable) {
            setSelected(false, uri);
        }

        return notAvailable;
    }

    /**
     * Shows the empty page, which is flipper child 1, and hides the print controls. If the menu is
     * open it is hidden without animation, and onClosed is called directly. Clearing atRoot makes
     * back leave the activity, and sliding is locked.
     */
    @Override
    public void onEmpty() {
        flipper.setDisplayedChild(1);
        printButton.setVisibility(View.GONE);
        dividerLine.setVisibility(View.GONE);
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent(false);
            onClosed();
        }
        atRoot = false;
        slidingMenu.setSlidingEnabled(false);
    }

    /**
     * Enables sliding and toggles the menu away to show the grid. It then swaps in a grid for the
     * album. The back stack entry lets back return to the previous grid state.
     * commitAllowingStateLoss avoids the exception a plain commit throws once the state is saved.
     */
    @Override
    public void onAlbumSelected(ImageBucket album) {
        photoOpened = true;

        slidingMenu.setSlidingEnabled(true);
        slidingMenu.toggle();

        PhotoGridFragment fragment = PhotoGridFragment.newSmartphoneInstance(album);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.photo_grid_container, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    public void setSelected(boolean flag, Uri path) {
        albumFragment.updateSelection(flag, path);
    }

    /**
     * Updates the fragment's selection first, then enables print only while something is selected.
     * Popping "PreviewTag" inclusively removes a preview, if one is on the back stack, so the grid
     * is visible again.
     */
    @Override
    public void onPhotoSelectionChanged(boolean flag, Uri img_path, GalleryImage img, ImageBucket bucket) {
        albumFragment.toggleSelection(bucket, img, flag, img_path);
        printButton.setEnabled(albumFragment.hasSelection());

        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate("PreviewTag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Calligraphy applies its custom fonts only through this wrapped base context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public int getSelectedCount() {
        return albumFragment.getSelectedUris().size();
    }

    /**
     * Back finishes the activity when the menu is open or after the empty state was shown.
     * Otherwise it reopens the album menu.
     */
    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing() || !atRoot)
            finish();
        else
            slidingMenu.toggle();
    }

    /**
     * DialogUtils is initialized before any dialog can appear. The layout is set before the view
     * lookups and before the sliding menu is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogUtils.initialize(this);

        nfcHelper = new NfcHelper(this);

        setContentView(R.layout.image_gallery_main_layout);
        flipper = (ViewFlipper)findViewById(R.id.photo_flipper);

        TextView titleLabel = (TextView)findViewById(R.id.txt_app_title);
        ImageView backArrow = (ImageView)findViewById(R.id.ic_arrow);
        printButton = (TextView)findViewById(R.id.txt_btn_print);
        dividerLine = findViewById(R.id.line_vertical_gray_light);

        titleLabel.setOnClickListener(backClickListener);
        backArrow.setOnClickListener(backClickListener);

        bindViews();

        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.photo_slide_menu);
        slidingMenu.setOnClosedListener(this);
        slidingMenu.setBehindOffsetRes(R.dimen.left_menu_drawer_offset);
        slidingMenu.setOnOpenedListener(this);

        // Starts with the album menu open. Sliding stays locked until an album is chosen.
        slidingMenu.toggle();
        slidingMenu.setSlidingEnabled(false);
        photoOpened = false;

        // On a fresh start the album fragment is created. After recreation the framework restores
        // it into menu_content, so it is looked up instead, which avoids stacking a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            albumFragment = new PhotoGalleryFragment();
            ft.replace(R.id.menu_content, albumFragment);
            ft.commit();
        } else
            albumFragment = (PhotoGalleryFragment)getSupportFragmentManager().findFragmentById(R.id.menu_content);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        nfcHelper.nfcOnDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Logger.info(TAG, "::onNewIntent:");
        // Incoming intents are parsed for NFC only when no NFC task is running. A toast tells the
        // user to continue on the next screen when parsing yields a result.
        if (!NfcHelper.isNfcPerformingTask()){
            Object nfcResult = nfcHelper.parseNfcIntent(newIntent);
            if (nfcResult!=null){
                Toast.makeText(this, R.string.cNFCNextScreen, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcHelper.nfcOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        nfcHelper.nfcOnResume();
    }
}
