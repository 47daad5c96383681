/*
 * Drives the photo print preview's edit and settings submenus. Each submenu tap first commits any
 * pending crop, rotate, move or scale edit. It then creates the matching edit manager or fills the
 * settings grid, records the tap as the last selection and starts an analytics tracking service.
 * The inherited mLastSubMenuItemSelected is the shared state: executeEdition compares it with the
 * new tap to decide whether the user is leaving an edit group. prepareIntentAbs commits whatever
 * edit is still pending before the intent goes out, then clears that selection.
 */
package com.hp.android.print.preview.menu;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.cropimage.ImageEditionManager;
import com.hp.android.print.cropimage.MenuItem;
import com.hp.android.print.cropimage.MoveImageManager;
import com.hp.android.print.cropimage.RotateImageManager;
import com.hp.android.print.cropimage.ScaleImageManager;
import com.hp.android.print.utils.UriUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.printer.data.MediaSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuManagerPhoto extends MenuManager {
    /** Values to select the allowed option from the main menu **/
    public static final int MAIN_CROP = 2;
    public static final int MAIN_EDIT = 3;

    /**
     * Flips between the preview (child MAIN_PREVIEW) and the settings options grid (child
     * SETTING_OPTIONS).
     */
    private ViewFlipper photoEditContainer;

    private LinearLayout mPhotoPreviewContent;

    /**
     * Each edit manager stays null until its submenu is first tapped; executeEdition checks for
     * null so it only commits through a manager that exists.
     */
    private ImageEditionManager mImageEditionManager;
    private RotateImageManager rotateImageManager;
    private ScaleImageManager mScaleImageManager;
    private MoveImageManager mImageMoveManager;

    /**
     * Passed as the current item from prepareIntentAbs so that no edit-group check matches it,
     * which makes any pending edit commit.
     */
    private static final int NO_ITEM_SELECTED = -1;
    private static final int MAIN_PREVIEW = 0;
    private static final int SETTING_OPTIONS = 1;

    public MenuManagerPhoto(Fragment frag, FragmentActivity ac, View view) {
        super(frag, ac, view);

        // Both views are assumed present in the inflated layout; clickDoneAbs dereferences them
        // without checks.
        photoEditContainer = (ViewFlipper) mLayoutView.findViewById(R.id.photo_edit_container);
        mPhotoPreviewContent = (LinearLayout) mLayoutView.findViewById(R.id.photos_preview_content);
    }


    @Override
    protected void clickDoneAbs() {

        // Done returns the flipper to the preview and shows the preview content again after a
        // settings grid was displayed.
        photoEditContainer.setDisplayedChild(MAIN_PREVIEW);

        mPhotoPreviewContent.setVisibility(View.VISIBLE);
    }

    @Override
    protected void prepareIntentAbs() {

        // Using NO_ITEM_SELECTED as the current item means the last edit group is always treated
        // as left, so its edit is committed. Resetting afterwards keeps a later call from
        // committing it twice.
        executeEdition(this.mLastSubMenuItemSelected, NO_ITEM_SELECTED);

        mLastSubMenuItemSelected = NO_ITEM_SELECTED;
    }

    /**
     * Commits the edit of the group the user is leaving, judged by the previous and current item
     * ids. Example: last = 4x6 and current = rotate button, so the crop group is left and
     * executeCrop runs; last = 4x6 and current = 5x7 stays inside the crop group, so nothing runs.
     * A move commits whenever the last tap was the move button. A scale commits whenever the last
     * tap was a scale option, even if the new tap is another scale option.
     */
    private void executeEdition(int lastSubMenuItemSelected, int actualSubMenuItemSelected) {
        boolean cropModeToSet = false;
        boolean rotateModeToSet = false;
        boolean moveModeToSet = false;
        boolean scaleModeToSet = false;

        if (mImageEditionManager != null &&

        (lastSubMenuItemSelected == R.id.preview_submenu_freeform
                || lastSubMenuItemSelected == R.id.preview_submenu_5x7
                || lastSubMenuItemSelected == R.id.preview_submenu_4x6
                || lastSubMenuItemSelected == R.id.preview_submenu_35x5)
                && (actualSubMenuItemSelected != R.id.preview_submenu_freeform
                        && actualSubMenuItemSelected != R.id.preview_submenu_5x7
                        && actualSubMenuItemSelected != R.id.preview_submenu_4x6 && actualSubMenuItemSelected != R.id.preview_submenu_35x5))

            cropModeToSet = true;
        else if (rotateImageManager != null
                && (lastSubMenuItemSelected == R.id.preview_submenu_right
                        || lastSubMenuItemSelected == R.id.preview_submenu_left
                        || lastSubMenuItemSelected == R.id.preview_submenu_flipH || lastSubMenuItemSelected == R.id.preview_submenu_flipV)

                && (actualSubMenuItemSelected != R.id.preview_submenu_right
                        && actualSubMenuItemSelected != R.id.preview_submenu_left && actualSubMenuItemSelected != R.id.preview_submenu_flipH && actualSubMenuItemSelected != R.id.preview_submenu_flipV))

            rotateModeToSet = true;

        else if (mImageMoveManager != null && lastSubMenuItemSelected == R.id.preview_btn_move) {
            moveModeToSet = true;

        }
        else if (mScaleImageManager != null &&
                (lastSubMenuItemSelected == R.id.preview_submenu_fillpage
                        || lastSubMenuItemSelected == R.id.preview_submenu_fittopage
                        || lastSubMenuItemSelected == R.id.preview_submenu_originalsize))

            scaleModeToSet = true;

        // The else-if chain sets at most one flag, so at most one manager executes per call.
        if (cropModeToSet) {

            mImageEditionManager.executeCrop();
        } else if (rotateModeToSet) {

            rotateImageManager.executeRotate();
        } else if (moveModeToSet) {
            mImageMoveManager.execute();
        }
        else if (scaleModeToSet) {
            mScaleImageManager.execute();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void selectItemSubMenuAbs(View subMenuSelected) {
        // This must run before the switch, because the switch replaces rotateImageManager,
        // mScaleImageManager and the others; the commit has to go through the manager that holds
        // the pending edit.
        executeEdition(this.mLastSubMenuItemSelected, subMenuSelected.getId());

        boolean itemSubMenuAddToLastSelected = true;

        ArrayList<Uri> fileUris = mIntent.getParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY");
        ArrayList<Uri> originalUris = mIntent.getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY");
        // If no original-URI array is stored yet, the file URIs are normalized and saved under
        // that key. Later taps then find the key set and skip this step, as long as the saved list
        // is non-null.
        if (originalUris == null)
        {
            fileUris = UriUtils.normalizeUris(fileUris, mContext);
            mIntent.putParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_ORIGINAL_ARRAY", fileUris);
        }

        switch (subMenuSelected.getId()) {
            // The crop button itself does no work here; it is only recorded as the last selection
            // and tracked.
            case R.id.preview_btn_crop:

                break;

            case R.id.preview_btn_rotate:

                // A new rotate manager is made on every rotate-button tap.
                rotateImageManager = new RotateImageManager(mFrag, mContext, mLayoutView);
                itemSubMenuAddToLastSelected = true;

                // If nothing was selected before, the done bar stays hidden and the rotate button
                // is not recorded, so mLastSubMenuItemSelected stays NO_ITEM_SELECTED.
                if(mLastSubMenuItemSelected != NO_ITEM_SELECTED)
                {
                    mDoneContainer.setVisibility(View.VISIBLE);
                    mPrinterPreview.setVisibility(View.GONE);
                }
                else
                    itemSubMenuAddToLastSelected = false;

                break;

            case R.id.preview_btn_scale:

                // Same pattern as rotate: a fresh scale manager, and the done bar is shown only
                // when an earlier item was selected.
                mScaleImageManager = new ScaleImageManager(mFrag, mContext, mLayoutView);
                itemSubMenuAddToLastSelected = true;

                if(mLastSubMenuItemSelected != NO_ITEM_SELECTED)
                {
                    mDoneContainer.setVisibility(View.VISIBLE);
                    mPrinterPreview.setVisibility(View.GONE);
                }
                else
                    itemSubMenuAddToLastSelected = false;

                break;

            case R.id.preview_btn_move:

                // Move edition starts immediately. Recording the move button as last means the
                // next tap commits it through execute().
                mImageMoveManager = new MoveImageManager(mFrag, mContext, mLayoutView);
                mImageMoveManager.startImageEdition();

                break;

            case R.id.preview_submenu_freeform:
            case R.id.preview_submenu_5x7:
            case R.id.preview_submenu_4x6:
            case R.id.preview_submenu_35x5:

                // The tag must be a List<MediaSize> with at least one element; only the first size
                // is used as the crop shape.
                List<MediaSize> tag = (List<MediaSize>) subMenuSelected.getTag();

                // A new manager is made per crop-shape tap. Switching 4x6 to 5x7 skips the commit
                // in executeEdition and replaces the earlier manager.
                mImageEditionManager = new ImageEditionManager(mFrag, mContext, mLayoutView);

                mImageEditionManager.startImageEdition(tag.get(0));
                break;

            case R.id.preview_submenu_color:
            case R.id.preview_submenu_quality:
            case R.id.preview_submenu_size:
            case R.id.preview_submenu_source:
            case R.id.preview_submenu_type:

                photoEditContainer.setDisplayedChild(SETTING_OPTIONS);

                // The tag supplies the option list, and this manager is passed so the adapter can
                // read and update the shared print-settings selection.
                PrintSettingsGridAdapter adapter = new PrintSettingsGridAdapter(mContext, subMenuSelected.getTag(), this);
                mPreviewPrintSettingsOptionsGrid.setAdapter(adapter);
                break;

            case R.id.preview_submenu_left:

                // Rotate and flip options rely on the rotate button having been tapped first to
                // create rotateImageManager.
                rotateImageManager.rotate(RotateImageManager.RotateActions.LEFT);

                break;

            case R.id.preview_submenu_right:

                rotateImageManager.rotate(RotateImageManager.RotateActions.RIGHT);

                break;

            case R.id.preview_submenu_flipH:

                rotateImageManager.flip(RotateImageManager.RotateActions.FLIP_H);

                break;

            case R.id.preview_submenu_flipV:

                rotateImageManager.flip(RotateImageManager.RotateActions.FLIP_V);

                break;

            case R.id.preview_submenu_fittopage:

                // The scale options rely on mScaleImageManager having been created by the scale
                // button.
                mScaleImageManager.fitToPage();

                break;

            case R.id.preview_submenu_fillpage:

                mScaleImageManager.fillPage();

                break;

            case R.id.preview_submenu_originalsize:

                mScaleImageManager.setOriginal();

                break;

        }

        if (itemSubMenuAddToLastSelected) {
            /** Save the last Sub Menu Item Selected **/
            mLastSubMenuItemSelected = subMenuSelected.getId();
        }

        //Analytics URL
        sendAnalyticsTraking(subMenuSelected.getId());
    }


    /**
     * Maps a tapped id to an analytics page intent. Ids with no case here, such as the source
     * option, leave tracking null, so no service is started.
     */
    private void sendAnalyticsTraking(int itemSelected) {
        // Analytics URL
        Intent tracking = null;

        switch (itemSelected) {
            case R.id.preview_btn_crop:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_CROP);
                break;
            case R.id.preview_btn_rotate:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_ROTATE);
                break;

            case R.id.preview_btn_scale:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_SCALE);
                break;
            case R.id.preview_btn_move:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_MOVE);
                break;
            case R.id.preview_submenu_color:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINT_SETTINGS_COLOR_MODE);
                break;
            case R.id.preview_submenu_quality:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINT_SETTINGS_QUALITY);
                break;
            case R.id.preview_submenu_size:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINT_SETTINGS_PAPER_SIZE);
                break;
            case R.id.preview_submenu_type:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINT_SETTINGS_PAPER_TYPE);
                break;
            case R.id.preview_submenu_freeform:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_CROP_FREEFORM);
                break;
            case R.id.preview_submenu_5x7:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_CROP_5x7);
                break;
            case R.id.preview_submenu_4x6:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_CROP_4x6);
                break;
            case R.id.preview_submenu_35x5:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_CROP_35x5);
                break;
            case R.id.preview_submenu_left:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_ROTATE_LEFT);
                break;
            case R.id.preview_submenu_right:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_ROTATE_RIGHT);
                break;
            case R.id.preview_submenu_flipH:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_ROTATE_FLIPH);
                break;
            case R.id.preview_submenu_flipV:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_ROTATE_FLIPV);
                break;
            case R.id.preview_submenu_fittopage:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_SCALE_FIT);
                break;
            case R.id.preview_submenu_fillpage:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_SCALE_FILL);
                break;
            case R.id.preview_submenu_originalsize:
                tracking = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_EDIT_SCALE_ORIGINAL);
                break;
        }

        if (tracking != null) {
            mContext.startService(tracking);
        }
    }

    @Override
    protected void setPrinterContentViewAbs() {
        // Each crop-shape option is given a one-element list holding its media size. Rotate, flip
        // and scale options all get the same single string key instead of a media size.
        for (MenuItem subMenu : subMenus) {
            switch (subMenu.getResource()) {
                case R.id.preview_submenu_freeform:
                    setMenuVisibility(subMenu, Arrays.asList(MediaSize.CUSTOM));
                    break;
                case R.id.preview_submenu_5x7:
                    setMenuVisibility(subMenu, Arrays.asList(MediaSize.SIZE_5x7));
                    break;
                case R.id.preview_submenu_4x6:
                    setMenuVisibility(subMenu, Arrays.asList(MediaSize.SIZE_4x6));
                    break;
                case R.id.preview_submenu_35x5:
                    setMenuVisibility(subMenu, Arrays.asList(MediaSize.SIZE_3x5));
                    break;

                case R.id.preview_submenu_left:
                case R.id.preview_submenu_right:
                case R.id.preview_submenu_flipH:
                case R.id.preview_submenu_flipV:
                case R.id.preview_submenu_fittopage:
                case R.id.preview_submenu_fillpage:
                case R.id.preview_submenu_originalsize:
                    setMenuVisibility(subMenu, Arrays.asList("CUSTOM_VALIDATION_KEY"));
                    break;
            }
        }

        // The move button is only shown if the layout contains it.
        Button menu = (Button) mLayoutView.findViewById(R.id.preview_btn_move);
        if (menu != null) {
            menu.setVisibility(View.VISIBLE);
        }
    }
}
