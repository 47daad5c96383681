/*
 * Pairs a bitmap with a rotation in degrees and derives from them the matrix and upright size
 * needed to draw it rotated.
 */
package com.hp.android.print.cropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap with a rotation angle.
 */
public class RotatableBitmap {

    public static final String TAG = RotatableBitmap.class.getName();
    private Bitmap bitmap;

    private int rotation;

    public RotatableBitmap(Bitmap toDisplay) {
        this.bitmap = toDisplay;
        this.rotation = 0;
    }

    public RotatableBitmap(Bitmap toDisplay, int rotation) {
        this.bitmap = toDisplay;
        // Only this constructor reduces rotation modulo 360; setRotation stores the value as
        // given.
        this.rotation = rotation % 360;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Matrix getRotationMatrix() {
        Matrix mtx = new Matrix();
        if (rotation != 0) {
            // Moves the bitmap's centre to the origin, rotates there, then shifts it to the centre
            // of the rotated box. A 200x100 bitmap at 90 degrees thus lands within 0 to 100 across
            // and 0 to 200 down.
            mtx.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
            mtx.postRotate(rotation);
            mtx.postTranslate(getRotatedWidth() / 2, getRotatedHeight() / 2);
        }

        return mtx;
    }

    public int getRotatedWidth() {
        return isQuarterTurn() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public int getRotatedHeight() {
        return isQuarterTurn() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public boolean isQuarterTurn() {
        // Odd multiples of 90 count as quarter turns, e.g. 90, 270 and -90; 45 gives 0 by integer
        // division and does not.
        return (rotation / 90) % 2 != 0;
    }

    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

}
