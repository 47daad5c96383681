/*
 * Rotates and mirrors the image being prepared for printing and keeps every copy of it in step.
 * The original, the cropped image held by the shared edition and the displayed editedBitmap each
 * get the same transform. After a transform, chooseBitmap rebuilds the displayed bitmap from the
 * scale mode stored in the edition: a fill or fit layout is recomputed for the new shape, while an
 * original-size layout keeps the transformed bitmap. The first transform also brings the page
 * container to the front and posts a view resize. saveEditedImage draws the edited bitmap onto a
 * paper-sized image at the current image offset.
 */
package com.hp.android.print.cropimage;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.ScaleType;

import java.io.IOException;

public class RotateFlipCropMode extends BaseCropEditor {

    public static final String CLASS_NAME = RotateFlipCropMode.class.getName();
    /**
     * One quarter turn: RIGHT turns by +90 degrees and LEFT by -90.
     */
    private static final int QUARTER_TURN_DEGREES = 90;
    /**
     * Each action carries an int that is passed to the edition through addRotateAction. The two
     * flips carry 1 and 2 rather than an angle.
     */
    public enum TransformAction {
        FLIP_H(1),
        FLIP_V(2),
        RIGHT(QUARTER_TURN_DEGREES),
        LEFT(-QUARTER_TURN_DEGREES);

        private final int degrees;

        TransformAction(int degrees) {
            this.degrees = degrees;
        }

        public int getDegrees() {
            return degrees;
        }
    }

    public RotateFlipCropMode(PaperSize paperSize, View view) {
        super(paperSize, view);
    }

    /**
     * Runs once per editor, because it sets needsUpdate and the transforms check that flag. The
     * resize is posted, while chooseBitmap and centerImage run straight away.
     */
    private void prepareForEditing() {
        needsUpdate = true;
        flipper.setDisplayedChild(flipper.indexOfChild(pageContainer));
        pageImage.post(new Runnable() {
            @Override
            public void run() {
                resizeViews();
                pageImage.invalidate();
            }
        });
        chooseBitmap();
        centerImage();
    }

    /**
     * For FIT or FILL, and also when no mode is stored (that takes the fit branch), the layout is
     * rebuilt from the cropped or original image, which already carry every rotation and flip. For
     * ORIGINAL, the current editedBitmap is kept because rotate and flip change it directly. Only
     * when there is none yet does it fall back to the cropped image, then the original.
     */
    private void chooseBitmap() {
        if (edition.getPageOccupy() != ScaleType.ORIGINAL) {
            Bitmap bmp = edition.getCroppedImage();
            if (bmp == null) {
                bmp = originalBitmap;
            }
            if (edition.getPageOccupy() == ScaleType.FILL) {
                editedBitmap = CropImageUtils.scaleToCover(bmp, paperSize, orientation);
            } else {
                editedBitmap = CropImageUtils.fitToPaper(bmp, paperSize, orientation);
            }
        } else if (editedBitmap == null) {
            editedBitmap = edition.getCroppedImage();
            if (editedBitmap == null) {
                editedBitmap = originalBitmap;
            }
        }
        // The edition gets the bitmap that is now on screen, so a later save works on the same
        // image.
        edition.setEditedImage(editedBitmap);
        pageImage.setImageBitmap(editedBitmap);
        pageImage.invalidate();
    }

    @Nullable
    public String saveEditedImage(boolean doCropping) throws IOException {
        // Sets the page rectangle's layout size to the pixel size that getPaperSize reports for
        // the paper, without taking orientation into account.
        ViewGroup.LayoutParams lp = pageRect.getLayoutParams();
        com.google.android.gms.common.images.Size p_size = CropImageUtils.getPaperSize(paperSize);
        lp.height = p_size.getHeight();
        lp.width = p_size.getWidth();

        String savedFilePath = null;

        if (doCropping) {
            // The current position of the image within the page, used as the drawing offset on the
            // paper size adjusted for orientation.
            Pair<Integer, Integer> tl = getImageOffset();
            savedFilePath = CropImageUtils.renderOnPaper(editedBitmap,
                    CropImageUtils.getPaperSizeForOrientation(paperSize, orientation),
                    tl.first, tl.second);
        }

        return savedFilePath;
    }

    public void rotate(TransformAction action) {
        if (needsUpdate == false) {
            prepareForEditing();
        }
        // All three copies turn by the same angle, so whichever one chooseBitmap starts from
        // matches what is shown. For example, RIGHT turns each copy by 90 degrees.
        originalBitmap = CropImageUtils.rotateByFloat(originalBitmap, (float) action.getDegrees());
        edition.addRotateAction(action.getDegrees());

        // A cropped image may not exist; it is rotated only when present.
        if (edition.getCroppedImage() != null) {
            edition.setCroppedImage(CropImageUtils.rotateByFloat(edition.getCroppedImage(), (float) action.getDegrees()));
        }
        editedBitmap = CropImageUtils.rotateByFloat(editedBitmap, (float) action.getDegrees());
        chooseBitmap();
        centerImage();
    }

    public void flip(TransformAction action) {
        if (needsUpdate == false) {
            prepareForEditing();
        }
        // An action other than FLIP_H or FLIP_V changes no bitmap here, but it is still recorded
        // and still leads to chooseBitmap.
        if (action == TransformAction.FLIP_H) {
            originalBitmap = CropImageUtils.flipHorizontal(originalBitmap);
            if (edition.getCroppedImage() != null) {
                edition.setCroppedImage(CropImageUtils.flipHorizontal(edition.getCroppedImage()));
            }
            editedBitmap = CropImageUtils.flipHorizontal(editedBitmap);
        } else if (action == TransformAction.FLIP_V) {
            originalBitmap = CropImageUtils.flipVertical(originalBitmap);
            if (edition.getCroppedImage() != null) {
                edition.setCroppedImage(CropImageUtils.flipVertical(edition.getCroppedImage()));
            }
            editedBitmap = CropImageUtils.flipVertical(editedBitmap);
        }
        edition.addRotateAction(action.getDegrees());
        chooseBitmap();
    }
}
