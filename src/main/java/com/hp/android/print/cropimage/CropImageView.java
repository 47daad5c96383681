/*
 * ImageView in matrix mode whose base matrix rotates the displayed RotatableBitmap, scales it to
 * fit inside the padding and centres it. The matrix is recomputed whenever the bitmap changes or
 * the view is laid out, and it is copied into each highlight box that follows the image. Touch
 * handling keeps one active box: ACTION_DOWN picks the first editable box that hitTest hits, MOVE
 * passes the finger's change in position to resizeOrMove, and UP or CANCEL puts the box back to
 * mode None and lets the scroll parent intercept touches again.
 */
package com.hp.android.print.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the image being cropped, fitted and centred in the view, with the crop boxes
 * ({@link HighlightView}) drawn over it. Dragging a box's edge resizes it and dragging inside it
 * moves it, unless the box is in one of the modes the screen sets for rotate, scale or page move.
 */
public class CropImageView extends ImageView {

    /**
     * Drawn and hit-tested in the order boxes were added, so the earliest box wins a touch that
     * lands on two of them.
     */
    final ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();

    /**
     * The box being dragged, null between gestures; motionEdge holds what hitTest returned for it.
     */
    private HighlightView motionHighlightView;
    private int motionEdge;
    /**
     * Last touch position, so each MOVE applies only the change since the previous event.
     */
    private float lastX;
    private float lastY;
    private ViewGroup horizontalScrollView;
    /**
     * Starts as an empty RotatableBitmap rather than null, so onLayout and updateBaseMatrix can
     * read it before any image is set.
     */
    private RotatableBitmap displayed = new RotatableBitmap(null);

    public CropImageView(Context context) {
        super(context);
        // Matrix scale type is required for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void add(HighlightView hv) {
        mHighlightViews.add(hv);
        invalidate();
    }

    /**
     * The scroll view around the editor; it is kept from scrolling while a box is dragged.
     */
    public void setHorizontalScrollView(ViewGroup scrollView) {
        this.horizontalScrollView = scrollView;
    }

    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        setImageRotateBitmapResetBase(new RotatableBitmap(bitmap), resetSupp);
    }

    /**
     * Shows the bitmap at its rotation, fitted to the view, and moves the boxes with it.
     */
    public void setImageRotateBitmapResetBase(RotatableBitmap bitmap, boolean resetSupp) {
        displayed = bitmap;
        super.setImageBitmap(bitmap.getBitmap());
        updateBaseMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        displayed = new RotatableBitmap(bitmap);
        super.setImageBitmap(bitmap);
        updateBaseMatrix();
    }

    private void updateBaseMatrix() {
        Bitmap bitmap = displayed.getBitmap();
        // Space inside the padding; it is zero or less before the first layout, and then the
        // matrix stays identity.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        Matrix matrix = new Matrix();
        if (bitmap != null && viewWidth > 0 && viewHeight > 0) {
            // Rotation is applied first, and the scale uses the rotated width and height.
            matrix.set(displayed.getRotationMatrix());
            float width = displayed.getRotatedWidth();
            float height = displayed.getRotatedHeight();
            // Fit scale: a rotated image of 2000x1000 in a 500x500 area gives min(0.25, 0.5) =
            // 0.25. It is drawn at 500x250 and moved down by (500-250)/2 = 125.
            float scale = Math.min(viewWidth / width, viewHeight / height);
            matrix.postScale(scale, scale);
            // ImageView draws through the matrix from inside its padding, so none is added here
            matrix.postTranslate((viewWidth - width * scale) / 2F, (viewHeight - height * scale) / 2F);
        }
        // Set even when no fit was possible, which resets the image to the identity matrix.
        setImageMatrix(matrix);
        for (HighlightView hv : mHighlightViews) {
            // boxes laid out in the view's own coordinates (an identity display matrix, as
            // CropEditor sets them) stay where they are; only boxes over the image follow it
            if (hv.displayMatrix != null && !hv.displayMatrix.isIdentity()) {
                hv.displayMatrix.set(getImageMatrix());
                hv.refreshDisplayRect();
            }
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-fits on every layout because the view size may have changed; skipped while there is
        // no bitmap.
        if (displayed.getBitmap() != null) {
            updateBaseMatrix();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HighlightView hv : mHighlightViews) {
            // Boxes without a crop rectangle are neither drawn nor touchable.
            if (hv.cropRect != null) {
                hv.draw(canvas);
            }
        }
    }

    /**
     * Move and Grow count as editable along with None, so a box left in a drag mode can still be
     * picked up.
     */
    private static boolean isEditable(HighlightView hv) {
        HighlightView.ModifyMode mode = hv.getMode();
        return mode == HighlightView.ModifyMode.None || mode == HighlightView.ModifyMode.Move
                || mode == HighlightView.ModifyMode.Grow;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            for (HighlightView hv : mHighlightViews) {
                if (hv.cropRect == null || !isEditable(hv)) {
                    continue;
                }
                int edge = hv.hitTest(event.getX(), event.getY());
                // The first box hit wins: the inner break leaves the loop and the outer one leaves
                // the switch.
                if (edge != HighlightView.GROW_NONE) {
                    motionEdge = edge;
                    motionHighlightView = hv;
                    lastX = event.getX();
                    lastY = event.getY();
                    // The mode follows the hit: MOVE inside the box drags it, and any edge resizes
                    // it.
                    hv.setMode(edge == HighlightView.MOVE ? HighlightView.ModifyMode.Move
                            : HighlightView.ModifyMode.Grow);
                    if (horizontalScrollView != null) {
                        // Stops the scroll parent from taking over the drag as a scroll.
                        horizontalScrollView.requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (motionHighlightView != null) {
                // Passes the change since the last event; for example, x moving from 100 to 112
                // passes 12.
                motionHighlightView.resizeOrMove(motionEdge, event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (motionHighlightView != null) {
                motionHighlightView.setMode(HighlightView.ModifyMode.None);
                motionHighlightView = null;
                if (horizontalScrollView != null) {
                    horizontalScrollView.requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
            }
            break;
        default:
            break;
        }
        // Always consumes the event, even when no box was hit, so the view keeps receiving the
        // rest of the gesture.
        return true;
    }

}
