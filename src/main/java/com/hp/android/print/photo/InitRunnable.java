/*
 * Runs once the crop screen's image has been measured and adds the first crop box: the saved one,
 * or a centred box at four fifths of the image's size, narrowed to the aspect ratio if one is set.
 * The box starts selected and in use.
 */
package com.hp.android.print.photo;

import android.graphics.RectF;

/**
 * Puts the crop box on the old crop screen once its image is shown: the box saved before a
 * restart, or else a box over the middle four fifths of the image, kept to the requested aspect.
 */
final class InitRunnable implements Runnable {
    private final CropImage cropImage;

    InitRunnable(CropImage cropImage) {
        this.cropImage = cropImage;
    }

    @Override
    public void run() {
        final int width = cropImage.image.getWidth();
        final int height = cropImage.image.getHeight();
        final RectF imageRect = new RectF(0, 0, width, height);
        final float aspect = cropImage.aspectX > 0 && cropImage.aspectY > 0
                ? cropImage.aspectX / cropImage.aspectY : 0;

        RectF box = cropImage.savedCrop;
        if (box == null) {
            // For a 1000×500 image with aspect 1, the box starts at 800×400; 800/400 is 2, more
            // than 1, so the width drops to 400 and the box is placed at left 300, top 50.
            float boxWidth = width * 4 / 5F;
            float boxHeight = height * 4 / 5F;
            if (aspect > 0) {
                if (boxWidth / boxHeight > aspect) {
                    boxWidth = boxHeight * aspect;
                } else {
                    boxHeight = boxWidth / aspect;
                }
            }
            float left = (width - boxWidth) / 2F;
            float top = (height - boxHeight) / 2F;
            box = new RectF(left, top, left + boxWidth, top + boxHeight);
        }

        // The box takes the view's current image matrix, so it has to run after the image is
        // placed.
        Highlight highlight = new Highlight(cropImage.cropImageView,
                cropImage.cropImageView.getImageMatrix(), imageRect, box, aspect);
        highlight.selected = true;
        cropImage.cropImageView.highlights.add(highlight);
        cropImage.selectedHighlight = highlight;
        cropImage.selectMode = false;
        cropImage.cropImageView.invalidate();
    }
}
