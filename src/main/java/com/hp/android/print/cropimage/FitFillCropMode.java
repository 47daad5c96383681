/*
 * Switches the page preview between three ways of placing the image on the paper: cover the whole
 * page, fit inside it, or keep its original size. Each apply method first shows the page container
 * if that has not been done yet. It then posts a task to the page image view. The task starts from
 * the cropped image, or the original when there is no crop, scales it, records the chosen
 * ScaleType in the shared edition, shows the result and centers it. saveEditedImage later writes
 * the current editedBitmap centered on the paper when asked, and it always hands that bitmap back
 * to the edition.
 */
package com.hp.android.print.cropimage;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.ScaleType;

import java.io.IOException;

public class FitFillCropMode extends BaseCropEditor {

    /**
     * Last scale mode applied here. It is null until one of the posted apply tasks has run, and
     * again after resetPageOccupy.
     */
    private ScaleType pageOccupy;

    public FitFillCropMode(PaperSize paperSize, View view) {
        super(paperSize, view);
    }

    /**
     * Every apply starts from the cropped or original image rather than from the already scaled
     * editedBitmap, so switching modes back and forth does not stack one scaling on another.
     */
    private void loadCurrentBitmap() {
        if (edition.getCroppedImage() != null) {
            editedBitmap = edition.getCroppedImage();
        } else {
            editedBitmap = originalBitmap;
        }
    }

    /**
     * Returns null when doCropping is false, because nothing is written then. In both cases the
     * edited bitmap is stored in the edition.
     */
    @Nullable
    public String saveEditedImage(boolean doCropping) throws IOException {
        String savedFilePath = null;
        if (doCropping) {
            savedFilePath = CropImageUtils.saveCentered(editedBitmap,
                    paperSize, orientation);
        }
        edition.setEditedImage(editedBitmap);
        return savedFilePath;
    }

    /**
     * Applies FILL (scale to cover the page).
     */
    public void applyFillMode() {
        // needsUpdate works as a one-time guard: showPageContainer sets it, so the container is
        // shown and resized only on the first apply.
        if (!needsUpdate) {
            showPageContainer();
        }
        // Posted so it runs after the resize queued by showPageContainer, which gives centerImage the
        // final view sizes.
        pageImage.post(new Runnable() {
            @Override
            public void run() {
                loadCurrentBitmap();
                editedBitmap = CropImageUtils.scaleToCover(editedBitmap, paperSize, orientation);
                pageOccupy = ScaleType.FILL;
                edition.setPageOccupy(pageOccupy);
                pageImage.setImageBitmap(editedBitmap);
                centerImage();
            }
        });
    }

    /**
     * Brings the page container to the front of the flipper and posts a resize. Posted tasks run
     * in order, so apply tasks posted after this one see the resized views.
     */
    public void showPageContainer() {
        needsUpdate = true;
        flipper.setDisplayedChild(flipper.indexOfChild(pageContainer));
        pageImage.post(new Runnable() {
            @Override
            public void run() {
                resizeViews();
                pageImage.invalidate();
            }
        });
    }

    public void applyOriginalSize() {
        if (!needsUpdate) {
            showPageContainer();
        }
        pageImage.post(new Runnable() {
            @Override
            public void run() {
                loadCurrentBitmap();
                Rect originalRect = edition.getOriginalFileRect();
                final Rect rect;
                // When a crop exists, the crop rect is scaled against the original file's width
                // and height, giving the size the cropped part would have in the original file.
                // Otherwise the whole original rect is the target.
                if (edition.getCroppedImage() != null) {
                    rect = edition.getScaledOriginalCropRect(originalRect.width(), originalRect.height());
                } else {
                    rect = originalRect;
                }
                editedBitmap = CropImageUtils.scaleToRect(editedBitmap, paperSize, orientation, rect);
                pageOccupy = ScaleType.ORIGINAL;
                edition.setPageOccupy(pageOccupy);
                pageImage.setImageBitmap(editedBitmap);
                centerImage();
            }
        });
    }
    /**
     * Fits the image inside the page.
     */
    public void applyFitMode() {
        if (!needsUpdate) {
            showPageContainer();
        }
        pageImage.post(new Runnable() {
            @Override
            public void run() {
                loadCurrentBitmap();
                editedBitmap = CropImageUtils.fitToPaper(editedBitmap, paperSize, orientation);
                pageOccupy = ScaleType.FIT;
                edition.setPageOccupy(pageOccupy);
                pageImage.setImageBitmap(editedBitmap);
                centerImage();
            }
        });
    }

    public ScaleType getPageOccupy() {
        return pageOccupy;
    }

    /**
     * Clears only the local field; the mode already stored in the edition is left as it is.
     */
    public void resetPageOccupy() {
        pageOccupy = null;
    }
}
