package com.hp.android.print.preview.menu;

import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.cropimage.CropEditor;
import com.hp.android.print.cropimage.FitFillCropMode;
import com.hp.android.print.cropimage.ImageEditionTO;
import com.hp.android.print.cropimage.PhotoCropView;
import com.hp.android.print.cropimage.RotateFlipCropMode;
import com.hp.android.print.job.info.PrintJobInfo;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.job.PrintFile;
import com.hp.android.print.preview.job.PrintJobSettings;
import com.hp.android.print.preview.photo.PhotoPreviewFragment;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.preview.photo.JobDetailsPhoto;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperType;
import com.hp.eprint.options.ScaleType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Preview menu for photo jobs. Handles the size, rotation, move and scale editions
 * of the image currently shown in the preview.
 */
public class PhotoPreviewMenu extends MenuManager {
    private static final String TAG = PhotoPreviewMenu.class.getName();
    /**
     * Submenu ids that are remembered as the last edition choice
     */
    private static final List<Integer> PREVIEW_SUBMENU_IDS = Arrays.asList(new Integer[]{R.id.preview_submenu_5x7,
            R.id.preview_submenu_4x6, R.id.preview_submenu_35x5, R.id.preview_submenu_left, R.id.preview_submenu_right,
            R.id.preview_submenu_flipH, R.id.preview_submenu_flipV, R.id.preview_submenu_fittopage,
            R.id.preview_submenu_fillpage, R.id.preview_submenu_originalsize});
    /**
     * Fragment hosting the photo preview
     */
    private final PhotoPreviewFragment previewHost;
    /**
     * Editor for the paper size crops
     */
    private CropEditor sizeEditor;
    /**
     * Editor for rotations and flips
     */
    private RotateFlipCropMode rotateEditor;
    /**
     * Editor for moving the image on the page
     */
    private PhotoCropView moveEditor;
    /**
     * Editor for fit to page, fill page and original size
     */
    private FitFillCropMode scaleEditor;
    /**
     * True when the image was edited while the menu is open
     */
    private boolean editing = false;
    /**
     * Paper size for each size submenu id
     */
    private HashMap<Integer, PaperSize> paperSizeMap;
    /**
     * Original orientation of each image
     */
    private Orientation[] orientations;
    /**
     * Index of the image currently shown
     */
    private int currentIndex;
    /**
     * Last edition submenu chosen
     */
    private int lastSubmenuId = -1;
    /**
     * Edition state of each image
     */
    private ArrayList<ImageEditionTO> editions;

    /**
     * @param host the fragment hosting the preview
     * @param view the root view of the preview
     * @param details the job details
     */
    public PhotoPreviewMenu(final PhotoPreviewFragment host, final View view, final JobDetails
            details) {
        // The super constructor runs before the editions exist, so anything it calls back into
        // must not rely on the editions or orientations.
        super(host, view, details);
        this.previewHost = host;
        // The editions must be loaded before the orientations are read, because the orientations
        // array is sized from the editions list.
        loadEditions(details);
        readOrientations();
        settingsFlipper = (ViewFlipper) rootView.findViewById(R.id.preview_content_flipper);
        processView = rootView.findViewById(R.id.preview_ctn_view);
        // This needs the orientations, so it runs last; it reads the entry at currentIndex, which
        // starts at 0.
        updateSizeIcons();
    }

    /**
     * @return the orientation of the current image, or AUTO when the index is out of range
     */
    private Orientation getCurrentOrientation() {
        // An empty job gives a zero-length array, so any index falls back to AUTO instead of
        // throwing.
        return currentIndex >= 0 && currentIndex < orientations.length ? orientations[currentIndex] :
                Orientation.AUTO;
    }

    /**
     * @return the rotation editor set up for the current image
     */
    @NonNull
    private RotateFlipCropMode getRotateEditor() {
        if (rotateEditor == null) {
            // The editor is created once with the job paper size and reused; only its edition is
            // swapped when the image changes.
            rotateEditor = new RotateFlipCropMode(getPaperSize(), rootView);
        }
        // This throws when currentIndex is outside the editions list, so the index has to be set
        // before any editor is requested.
        rotateEditor.setEdition(editions.get(currentIndex), getCurrentOrientation());
        return rotateEditor;
    }

    /**
     * @return the move editor set up for the current image
     */
    @NonNull
    private PhotoCropView getMoveEditor() {
        if (moveEditor == null) {
            moveEditor = new PhotoCropView(getPaperSize(), rootView);
        }
        moveEditor.setEdition(editions.get(currentIndex), getCurrentOrientation());
        return moveEditor;
    }

    /**
     * @return the scale editor set up for the current image
     */
    @NonNull
    private FitFillCropMode getScaleEditor() {
        if (scaleEditor == null) {
            scaleEditor = new FitFillCropMode(getPaperSize(), rootView);
        }
        scaleEditor.setEdition(editions.get(currentIndex), getCurrentOrientation());
        return scaleEditor;
    }

    /**
     * @return the size editor set up for the current image
     */
    @NonNull
    private CropEditor getSizeEditor() {
        if (sizeEditor == null) {
            sizeEditor = new CropEditor(getPaperSize(), rootView);
        }
        sizeEditor.setEdition(editions.get(currentIndex), getCurrentOrientation());
        return sizeEditor;
    }

    /**
     * @return the paper size of the job setup
     */
    private PaperSize getPaperSize() {
        return jobDetails.getJobSetupData().getPaperSize();
    }

    /**
     * Sets the icons of the size submenus according to the orientation of the current image
     */
    private void updateSizeIcons() {
        Resources res = EprintApplication.getAppContext().getResources();
        // A landscape image gets the width-first icons, for example 7x5 instead of 5x7, so the
        // buttons match the shape on screen.
        boolean flip = getCurrentOrientation() == Orientation.LANDSCAPE;
        setSubmenuIcon(res, R.id.preview_submenu_5x7, flip ? R.drawable
                .btn_selector_submenu_7_5 : R.drawable.btn_selector_submenu_5_7);
        setSubmenuIcon(res, R.id.preview_submenu_4x6, flip ? R.drawable
                .btn_selector_submenu_6_4 : R.drawable.btn_selector_submenu_4_6);
        setSubmenuIcon(res, R.id.preview_submenu_35x5, flip ? R.drawable
                .btn_selector_submenu_5_3_5 : R.drawable.btn_selector_submenu_3_5_5);
    }

    /**
     * @param lastChoice the previous choice
     * @param nextChoice the new choice
     * @return path of the saved image, or null when nothing was saved
     * @see #getEditedImagePath(int, int, boolean)
     */
    @Nullable
    private String getEditedImagePath(final int lastChoice, final int nextChoice) {
        return getEditedImagePath(lastChoice, nextChoice, true);
    }

    /**
     * Saves the edition of the previous choice when the new choice belongs to another tool
     *
     * @param previousChoice the previous choice
     * @param currentChoice  the new choice
     * @param afterThumbnail passed on to the editor that saves the image
     * @return path of the saved image, or null when nothing was saved
     */
    @Nullable
    private String getEditedImagePath(final int previousChoice, final int currentChoice, boolean afterThumbnail) {
        try {
            // Saving happens only when leaving the size tool for a choice outside it; switching
            // between 5x7, 4x6, 3.5x5 and freeform keeps the same pending crop.
            final boolean sizeChanged = sizeEditor != null && (previousChoice == R.id
                    .preview_submenu_freeform || previousChoice == R.id.preview_submenu_5x7 ||
                    previousChoice == R.id.preview_submenu_4x6 || previousChoice == R.id
                    .preview_submenu_35x5) && currentChoice != R.id.preview_submenu_freeform &&
                    currentChoice != R.id.preview_submenu_5x7 && currentChoice != R.id
                    .preview_submenu_4x6 && currentChoice != R.id.preview_submenu_35x5;
            final boolean rotateChanged = rotateEditor != null && (previousChoice ==
                    R.id.preview_submenu_right || previousChoice == R.id.preview_submenu_left
                    || previousChoice == R.id.preview_submenu_flipH || previousChoice == R.id
                    .preview_submenu_flipV) && currentChoice != R.id.preview_submenu_right &&
                    currentChoice != R.id.preview_submenu_left && currentChoice != R.id
                    .preview_submenu_flipH && currentChoice != R.id.preview_submenu_flipV;
            // The move tool has a single id, so any choice made after it, even the same one, saves
            // the moved image.
            final boolean moveChanged = moveEditor != null && previousChoice == R.id
                    .preview_btn_move;
            // Unlike the other tools, scale saves even when the next choice is another scale
            // option.
            final boolean scaleChanged = scaleEditor != null && (previousChoice == R.id
                    .preview_submenu_fillpage || previousChoice == R.id.preview_submenu_fittopage
                    || previousChoice == R.id.preview_submenu_originalsize);
            // At most one editor saves per call, chosen in this order: size, rotate, move, scale.
            if (sizeChanged) {
                return sizeEditor.cropAndSave(afterThumbnail);
            } else if (rotateChanged) {
                return rotateEditor.saveEditedImage(afterThumbnail);
            } else if (moveChanged) {
                return moveEditor.getCroppedPath(afterThumbnail);
            } else if (scaleChanged) {
                return scaleEditor.saveEditedImage(afterThumbnail);
            } else {
                return null;
            }
        } catch (final IOException e) {
            Logger.warning(TAG, "Error trying to edit the image" + e.getMessage());
            return null;
        }
    }

    /**
     * Sets the top drawable of a submenu button
     *
     * @param res            the resources
     * @param submenuId      the submenu id
     * @param drawableResIds the drawable to show
     */
    private void setSubmenuIcon(@NonNull final Resources res, @IdRes final int submenuId, @DrawableRes
            final int drawableResIds) {
        // This throws if the submenu id has no entry in submenuItems, so it may only be called
        // after the submenus are built.
        final com.hp.android.print.cropimage.CropOptionNode opt = submenuItems.get(submenuId);
        final Button button = opt.findButton(rootView);
        button.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(drawableResIds),
                null, null);
    }

    /**
     * Shows the image on the page in greyscale or in color
     *
     * @param active true for greyscale
     */
    private void setGrayscale(final boolean active) {
        previewHost.setGrayscale(active);
        // Setup grey scaling
        final ImageView img = (ImageView) rootView.findViewById(R.id.image_on_page);
        if (img != null) {
            if (active) {
                // Removes the color from the photo
                final ColorMatrix csm = new ColorMatrix();
                // A saturation of 0 turns the image into greyscale while keeping its brightness.
                csm.setSaturation(0.0f);
                img.setColorFilter(new ColorMatrixColorFilter(csm));
            } else {
                img.clearColorFilter();
            }
        }
    }

    /**
     * Creates a new edition for each image of the job
     *
     * @param jobDetails the job details
     */

    private void loadEditions(final JobDetails jobDetails) {
        // A new list replaces the old one, so edits held by the editors are not copied over.
        editions = new ArrayList<>();
        List<Uri> listUri = PrintUriUtils.getJobFileUris(jobDetails);
        for (Uri uri : listUri) {
            editions.add(new ImageEditionTO(uri));
        }
    }

    /**
     * Reads the original orientation of each image
     */
    private void readOrientations() {
        // Orientations are read once here; editions reloaded later keep this array, which is
        // indexed the same way as the file list.
        orientations = new Orientation[editions.size()];
        int i = 0;
        for (ImageEditionTO edition : editions) {
            orientations[i++] = edition.getOriginalImageOrientation();
        }
    }

    /**
     * Drops all editors
     */
    private void dropEditors() {
        // The editors are set to null and not recycled, so a later request builds new editors for
        // the current image.
        rotateEditor = null;
        scaleEditor = null;
        moveEditor = null;
        sizeEditor = null;
    }

    /**
     * Remembers the freeform or move submenu as last choice when its editor has a change
     */
    private void rememberChangedSubmenu() {
        // Freeform and move are not in PREVIEW_SUBMENU_IDS, so they become the last choice only
        // here, when their editor reports a change.
        if (selectedSubmenuId == R.id.preview_submenu_freeform) {
            if (sizeEditor != null && sizeEditor.isCropChanged()) {
                lastSubmenuId = R.id.preview_submenu_freeform;
            }
        } else if (selectedSubmenuId == R.id.preview_btn_move) {
            if (moveEditor != null && moveEditor.hasImageOffset()) {
                lastSubmenuId = R.id.preview_btn_move;
            }
        }
    }

    /**
     * Saves the pending edition, replaces the page with it and applies the color mode
     */
    private void savePendingEdition() {
        rememberChangedSubmenu();
        // Passing -1 as the next choice counts as leaving every tool, so any pending edition is
        // saved.
        final String imagePath = getEditedImagePath(lastSubmenuId, -1);
        // An empty path is treated as nothing saved, so the page is not replaced.
        if (imagePath != null && !imagePath.isEmpty()) {
            previewHost.replacePage(imagePath);
        }
        // The greyscale view follows the GREY_CMY color mode of the job setup.
        setGrayscale(ColorMode.GREY_CMY.equals(jobSetup.getColorMode()));
    }


    /**
     * @param jobInfo the job details to copy
     * @return a copy of the job details
     */
    @NonNull
    @Override
    protected JobDetails copyJobDetails(final JobDetails jobInfo) {
        return createDetails(jobInfo);
    }

    /**
     * Resets all editions of the job before applying the setting when both flags are set
     *
     * @param jobSetting the chosen setting
     * @param nextStep   first flag of the selection
     * @param isOnDemand second flag of the selection
     */
    @Override
    protected void applyJobSetting(PrintJobInfo jobSetting, boolean nextStep, boolean isOnDemand) {
        // Only a confirmed choice from the user resets the editions: both flags are true only
        // after the lose-editions dialog is accepted.
        if (nextStep && isOnDemand) {
            lastSubmenuId = -1;
            ((JobDetailsPhoto) jobDetails).setListEditionTO(new ArrayList<>());
            List<PrintFile> list = jobDetails.getPrintableList();
            for (PrintFile elem : list) {
                // Each file goes back to its original, so earlier edited copies are no longer
                // printed.
                elem.setRendered(true);
                elem.setFile(elem.getOriginalFile());
            }
            loadEditions(jobDetails);
            previewHost.setJobDetails(jobDetails);
            // The flag is true only while the dialog call runs, so hasJobChanges sees the change
            // during that call.
            editing = true;
            previewHost.onEditFinished();
            editing = false;
        }
        // The setting is applied in every case, after any reset.
        super.applyJobSetting(jobSetting, nextStep, isOnDemand);
    }

    /**
     * Updates the job details and the editions
     *
     * @param details the new job details
     * @param redraw  true to create new editions, false to take them from the details
     */
    public void updateDetails(final JobDetails details, boolean redraw) {
        super.updateJobDetails(details);
        if (redraw) {
            loadEditions(details);
        } else {
            // The list is copied so later edits do not change the list held by the details until
            // saveJobSetup stores it.
            editions = new ArrayList<>(((JobDetailsPhoto) details).getListEditionTO());
            // Details with no saved editions fall back to fresh editions, so the list is never
            // left empty for a job with files.
            if (editions.isEmpty()) {
                loadEditions(details);
            }
        }
    }

    /**
     * @param position index of the image shown in the gallery
     */
    public void setCurrentImage(final int position) {
        // The icons are redrawn only when the index changes, because they depend on the
        // orientation of the shown image.
        if (currentIndex != position) {
            currentIndex = position;
            updateSizeIcons();
        }
    }

    @Override
    protected void onSubmenuShown(View submenuRootView) {
        super.onSubmenuShown(submenuRootView);
        // Showing a submenu saves the pending edition first, so the preview shows the result
        // before the host is told it is ready.
        savePendingEdition();
        host.onPreviewReady();

    }

    /**
     * Updates the job details and creates new editions
     *
     * @param jobDetails the new job details
     */
    @Override
    public void updateJobDetails(JobDetails jobDetails) {
        updateDetails(jobDetails, true);
    }

    @NonNull
    protected JobDetailsPhoto createDetails(final JobDetails jobInfo) {
        // This throws ClassCastException unless the details are JobDetailsPhoto.
        return new JobDetailsPhoto((JobDetailsPhoto) jobInfo);
    }

    /**
     * @param view the menu button
     */
    @Override
    protected void activateMenuButton(final View view) {
        super.activateMenuButton(view);
        savePendingEdition();
    }

    /**
     * Saves the pending edition and applies the chosen menu item or submenu
     *
     * @param view the clicked view
     */
    @Override
    protected void onMenuItemSelected(final View view) {
        try {
            boolean updateSelectedSubmenu = true;
            final int menuItemId = view.getId();
            // The edition of the tool being left is saved before lastSubmenuId changes; its path
            // is not used here, so the page is not replaced.
            getEditedImagePath(lastSubmenuId, menuItemId, false);
            if (PREVIEW_SUBMENU_IDS.contains(menuItemId)) {
                lastSubmenuId = menuItemId;
            }
            switch (menuItemId) {
                case R.id.preview_btn_rotate:
                    rotateEditor = getRotateEditor();
                    // The tool panel opens only when a submenu is already selected; otherwise the
                    // selected id stays -1.
                    if (selectedSubmenuId != -1) {
                        showSettingsPanel();
                    } else {
                        updateSelectedSubmenu = false;
                    }
                    break;
                case R.id.preview_btn_scale:
                    scaleEditor = getScaleEditor();
                    if (selectedSubmenuId != -1) {
                        showSettingsPanel();
                    } else {
                        updateSelectedSubmenu = false;
                    }
                    break;
                case R.id.preview_btn_move:
                    hideEmptySubmenu();
                    editing = true;
                    moveEditor = getMoveEditor();
                    // The returned flag is ignored here.
                    moveEditor.showMoveEditor();
                    break;
                case R.id.preview_submenu_freeform:
                case R.id.preview_submenu_5x7:
                case R.id.preview_submenu_4x6:
                case R.id.preview_submenu_35x5:
                    sizeEditor = getSizeEditor();
                    // Freeform maps to PaperSize.CUSTOM; paperSizeMap is filled in updateOptions,
                    // which must have run first.
                    sizeEditor.setPaperSize(paperSizeMap.get(view.getId()));
                    editing = true;
                    break;
                case R.id.preview_submenu_originalsize:
                    // These options use scaleEditor without a null check, so the scale button must
                    // have been chosen first to create it.
                    scaleEditor.applyOriginalSize();
                    editing = true;
                    break;
                case R.id.preview_submenu_fittopage:
                    scaleEditor.applyFitMode();
                    editing = true;
                    break;
                case R.id.preview_submenu_fillpage:
                    scaleEditor.applyFillMode();
                    editing = true;
                    break;
                case R.id.preview_submenu_left:
                    // The rotate and flip options act once per click, so the button is deselected
                    // at once and can be pressed again.
                    rotateEditor.rotate(RotateFlipCropMode.TransformAction.LEFT);
                    editing = true;
                    view.setSelected(false);
                    break;
                case R.id.preview_submenu_right:
                    rotateEditor.rotate(RotateFlipCropMode.TransformAction.RIGHT);
                    editing = true;
                    view.setSelected(false);
                    break;
                case R.id.preview_submenu_flipH:
                    rotateEditor.flip(RotateFlipCropMode.TransformAction.FLIP_H);
                    editing = true;
                    view.setSelected(false);
                    break;
                case R.id.preview_submenu_flipV:
                    rotateEditor.flip(RotateFlipCropMode.TransformAction.FLIP_V);
                    editing = true;
                    view.setSelected(false);
                    break;
                case R.id.preview_submenu_color:
                case R.id.preview_submenu_size:
                case R.id.preview_submenu_source:
                case R.id.preview_submenu_type:
                case R.id.preview_submenu_quality:
                    inflateSettingsOptions(view);
                    break;
                default:
                    break;
            }
            if (updateSelectedSubmenu) {
                selectedSubmenuId = view.getId();
            }
        } catch (OutOfMemoryError ex) {
            recycleEditorBitmaps();
            previewHost.onImageLoadFailed();
        }

    }

    /**
     * Clears the editing flag when the menu is closed
     */
    @Override
    protected void onMenuClosed() {
        editing = false;
    }

    @Override
    protected void saveJobSetup() {
        String currentImagePath;
        rememberChangedSubmenu();
        // The saved file replaces the printable file at currentIndex, and marking it not rendered
        // makes it get rendered again.
        currentImagePath = getEditedImagePath(lastSubmenuId, -1);
        if (currentImagePath != null) {
            List<PrintFile> list = jobDetails.getPrintableList();
            PrintFile file = list.get(currentIndex);
            file.setFile(new File(currentImagePath));
            file.setRendered(false);
        }

        // The editors are dropped after their edition is saved, so the next menu opening starts
        // with new editors.
        dropEditors();
        boolean allowRender = false;
        if (editions != null) {
            for (ImageEditionTO itemUri : editions) {
                // The editions are stored only if at least one image was edited, so the details
                // keep their previous list otherwise.
                if (itemUri.isEdited()) {
                    allowRender = true;
                    break;
                }
            }
        }
        if (allowRender) {
            ((JobDetailsPhoto) jobDetails).setListEditionTO(editions);
        }
        super.saveJobSetup();
    }

    @Override
    public void dismissMenu() {
        super.dismissMenu();
        selectedSubmenuId = -1;
        lastSubmenuId = -1;
        setGrayscale(false);
    }

    /**
     * Maps the size submenus to paper sizes and shows the edition buttons
     */
    @Override
    protected void updateOptions() {
        // The map is built once and reused on later calls.
        if (paperSizeMap == null) {
            paperSizeMap = new HashMap<>();
            paperSizeMap.put(R.id.preview_submenu_freeform, PaperSize.CUSTOM);
            paperSizeMap.put(R.id.preview_submenu_5x7, PaperSize.SIZE_5x7);
            paperSizeMap.put(R.id.preview_submenu_4x6, PaperSize.SIZE_4x6);
            paperSizeMap.put(R.id.preview_submenu_35x5, PaperSize.SIZE_3_5x5);
        }

        showParentButton(submenuItems.get(R.id.preview_submenu_freeform));
        showParentButton(submenuItems.get(R.id.preview_submenu_5x7));
        showParentButton(submenuItems.get(R.id.preview_submenu_4x6));
        showParentButton(submenuItems.get(R.id.preview_submenu_35x5));
        showParentButton(submenuItems.get(R.id.preview_submenu_left));
        showParentButton(submenuItems.get(R.id.preview_submenu_right));
        showParentButton(submenuItems.get(R.id.preview_submenu_flipH));
        showParentButton(submenuItems.get(R.id.preview_submenu_flipV));
        showParentButton(submenuItems.get(R.id.preview_submenu_fittopage));
        showParentButton(submenuItems.get(R.id.preview_submenu_fillpage));
        showParentButton(submenuItems.get(R.id.preview_submenu_originalsize));
        Button moveButton = (Button) rootView.findViewById(R.id.preview_btn_move);
        if (moveButton != null) {
            moveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected PrintSettingsAdapter.EditionSelectionListener createDefaultListener() {
        return new EditionCountFilter();
    }

    @Override
    protected PrintSettingsAdapter.EditionSelectionListener createTypeListener() {
        return new PrintableEditionFilter();
    }

    @Override
    public boolean hasJobChanges() {
        return super.hasJobChanges() || editing;
    }

    /**
     * @return true when the scale editor has a scale type
     */
    public boolean hasScaleType() {
        // A non-null scale type means the scale editor has an active page occupy mode.
        return scaleEditor != null && scaleEditor.getPageOccupy() != null;
    }

    /**
     * @return the scale type of the scale editor, or null when there is no scale editor
     */
    public ScaleType getSelectedScaleType() {
        return scaleEditor != null ? scaleEditor.getPageOccupy() : null;
    }

    /**
     * Resets the scale type of the scale editor
     */
    public void resetScaleType() {
        if (scaleEditor != null) {
            scaleEditor.resetPageOccupy();
        }
    }

    /**
     * Recycles the bitmaps of all editors
     */
    public void recycleEditorBitmaps() {
        if (scaleEditor != null) {
            scaleEditor.recycleBitmaps();
        }
        if (sizeEditor != null) {
            sizeEditor.recycleBitmaps();
        }
        if (moveEditor != null) {
            moveEditor.recycleBitmaps();
        }
        if (rotateEditor != null) {
            rotateEditor.recycleBitmaps();
        }
    }

    /**
     * @return true when the image was edited while the menu is open
     */
    public boolean isEditing() {
        return editing;
    }


    /**
     * Allows a setting when there are editions; paper types are checked against the printer
     */
    private class PrintableEditionFilter extends MenuManager.JobSettingListener {
        @Override
        public boolean canSelect(final PrintJobInfo option) {
            final boolean canSelect;
            // Settings that can cost the editions need confirmation only when edits exist; a true
            // result makes the adapter show the confirm dialog.
            if (editing || ((JobDetailsPhoto) jobDetails).getListEditionTO().size() != 0) {
                if (option instanceof PaperType) {
                    final PaperType optionPaperType = (PaperType) option;
                    PrinterCapabilities printerCapabilities = PhotoPreviewMenu.this
                            .printerCapabilities;
                    // A paper type needs confirmation only with known printer capabilities and a
                    // conflicting paper size.
                    canSelect = printerCapabilities != null && PrintJobSettings.hasConflictingPaperSize
                            (
                                    printerCapabilities, jobDetails.getJobSetupData(), optionPaperType);
                } else {
                    canSelect = true;
                }

            } else {
                canSelect = false;
            }
            return canSelect;
        }
    }

    private class EditionCountFilter extends MenuManager.JobSettingListener {
        @Override
        public boolean canSelect(final PrintJobInfo option) {
            // A true result means there are editions to lose, so the adapter asks before
            // selecting.
            return ((JobDetailsPhoto) jobDetails).getListEditionTO().size() > 0 || editing;
        }
    }


}
