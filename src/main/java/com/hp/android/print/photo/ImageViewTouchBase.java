/*
 * Base class for image views that can be zoomed and panned. The base matrix fits the bitmap into
 * the view. The supplementary matrix holds zoom and pan, and the view shows the base matrix
 * followed by the supplementary one. The base matrix is recomputed on every layout, zooming goes
 * through zoomTo, and center pulls the image back so no gap is left.
 */
package com.hp.android.print.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.hp.android.print.cropimage.RotatableBitmap;

/**
 * An image view that fits its bitmap into the view and then lets its subclass zoom and pan it.
 * The fitted placement is the base matrix; zoom and pan are kept apart in the supplementary
 * matrix, and the view shows their product.
 */
abstract class ImageViewTouchBase extends ImageView {

    /** How a crop box is being changed by the finger on it. */
    enum ModifyMode {
        None, Move, Grow
    }

    /**
     * Caps both the scale used to fit the bitmap and any zoom.
     */
    private static final float MAX_ZOOM = 4F;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    /**
     * Reused for every call, so the matrix returned by getImageViewMatrix is overwritten by the
     * next call and must not be kept.
     */
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];

    final RotatableBitmap displayedBitmap = new RotatableBitmap(null);

    ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Matrix scale type is what lets setImageMatrix take effect.
        setScaleType(ScaleType.MATRIX);
    }

    /** Shows the bitmap fitted into the view, unzoomed. */
    void setBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        displayedBitmap.setBitmap(bitmap);
        // A new bitmap starts unrotated and unzoomed.
        displayedBitmap.setRotation(0);
        suppMatrix.reset();
        updateBaseMatrix();
        setImageMatrix(getImageViewMatrix());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view size is known only after layout; before it, updateBaseMatrix leaves an identity
        // matrix because the width is 0.
        if (displayedBitmap.getBitmap() != null) {
            updateBaseMatrix();
            setImageMatrix(getImageViewMatrix());
        }
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Bitmap bitmap = displayedBitmap.getBitmap();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // Fits without stretching. A 1000×500 bitmap in a 500×500 view scales by 0.5 and shifts
        // down 125 to centre it, and a 100×100 bitmap in an 800×800 view would scale by 8 but is
        // capped at 4.
        float scale = Math.min(Math.min(viewWidth / width, viewHeight / height), MAX_ZOOM);
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - width * scale) / 2F, (viewHeight - height * scale) / 2F);
    }

    private Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /** The zoom on top of the fitted placement: 1 when not zoomed. */
    float getScale() {
        // Reads only the x scale; zoomTo always scales x and y equally, so this one value stands
        // for both.
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    protected void postTranslate(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    void panBy(float dx, float dy) {
        postTranslate(dx, dy);
    }

    protected void zoomTo(float scale, float centerX, float centerY) {
        if (scale > MAX_ZOOM) {
            scale = MAX_ZOOM;
        }
        // The zoom is applied relative to the current one: going from 2 to 3 posts a further scale
        // of 1.5 around the given point.
        float deltaScale = scale / getScale();
        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        // Zooming around a point can leave gaps at the edges, and center closes them.
        center();
    }

    void zoomAt(float scale, float centerX, float centerY) {
        zoomTo(scale, centerX, centerY);
    }

    /**
     * Moves the image back so it fills the view where it is large enough, and centres it on the
     * axes where it is smaller than the view.
     */
    void center() {
        Bitmap bitmap = displayedBitmap.getBitmap();
        if (bitmap == null) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = 0;
        float deltaY = 0;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // On each axis, an image smaller than the view is centred, and a larger one is moved back
        // only if it leaves a gap. For example, in a 500 px view, an 800 px image with its left at
        // 20 shifts by -20.
        if (rect.width() < viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }
        if (rect.height() < viewHeight) {
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }
        // The matrix is reposted only when something actually moves.
        if (deltaX != 0 || deltaY != 0) {
            postTranslate(deltaX, deltaY);
        }
    }
}
