/*
 * A crop box drawn over an image view. The box is stored in image coordinates, and update maps it
 * to the screen rectangle that hitTest and draw use. hitTest turns a touch into edge bits or MOVE.
 * move converts a screen drag into image units, clamps the box to the image, keeps the aspect
 * ratio, then maps the box again and redraws the view.
 */
package com.hp.android.print.photo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * A crop box on the old crop screen. displayRect is the box in image coordinates, matrix maps
 * them to the view, and cropRect is the box as it shows on screen after {@link #update()}.
 */
final class Highlight {
    /** hitTest: the point is on no edge and outside the box. */
    static final int GROW_NONE = 1;
    /**
     * Edge bits can combine: a touch near a corner returns two of them, for example LEFT_EDGE |
     * TOP_EDGE.
     */
    static final int GROW_LEFT_EDGE = 1 << 1;
    static final int GROW_RIGHT_EDGE = 1 << 2;
    static final int GROW_TOP_EDGE = 1 << 3;
    static final int GROW_BOTTOM_EDGE = 1 << 4;
    /** hitTest: the point is inside the box. */
    static final int MOVE = 1 << 5;

    /**
     * Screen pixels around an edge within which a touch still counts as being on that edge.
     */
    private static final float HYSTERESIS = 20F;

    private final View view;
    private final RectF imageRect;
    private final float aspect;
    private final Paint outline = new Paint();
    private final Paint shade = new Paint();
    private ImageViewTouchBase.ModifyMode mode = ImageViewTouchBase.ModifyMode.None;

    /**
     * A copy taken at construction; update maps the box only through this copy.
     */
    final Matrix matrix;
    final RectF displayRect;
    /**
     * Valid only after update, which the constructor and move call.
     */
    final Rect cropRect = new Rect();
    boolean selected;
    /**
     * A locked box reports GROW_NONE for every touch, so it can't be grown or moved.
     */
    boolean locked;

    /**
     * @param aspect width over height the box keeps, or 0 for a free box
     */
    Highlight(View view, Matrix matrix, RectF imageRect, RectF box, float aspect) {
        this.view = view;
        // Copies keep later changes to the caller's matrix or rectangles from moving this box.
        this.matrix = new Matrix(matrix);
        this.imageRect = new RectF(imageRect);
        this.displayRect = new RectF(box);
        this.aspect = aspect;
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3F);
        shade.setColor(Color.argb(125, 50, 50, 50));
        // Computes cropRect before the first draw or hitTest needs it.
        update();
    }

    void setMode(ImageViewTouchBase.ModifyMode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            view.invalidate();
        }
    }

    /** Maps the box to the view again, after the box or the matrix changed. */
    void update() {
        RectF r = new RectF(displayRect);
        matrix.mapRect(r);
        // Rounds to whole pixels; for example, a mapped left of 99.6 becomes 100.
        cropRect.set(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    int hitTest(float x, float y) {
        if (locked) {
            return GROW_NONE;
        }
        int edges = 0;
        // These are the box's spans widened by 20 on each side; an edge only counts when the touch
        // falls within the span along it. With left 100 and top 50, a touch at (115, 40) is within
        // 20 of the left edge and of the top edge, so it gets both bits.
        boolean vertical = y >= cropRect.top - HYSTERESIS && y < cropRect.bottom + HYSTERESIS;
        boolean horizontal = x >= cropRect.left - HYSTERESIS && x < cropRect.right + HYSTERESIS;
        if (Math.abs(cropRect.left - x) < HYSTERESIS && vertical) {
            edges |= GROW_LEFT_EDGE;
        }
        if (Math.abs(cropRect.right - x) < HYSTERESIS && vertical) {
            edges |= GROW_RIGHT_EDGE;
        }
        if (Math.abs(cropRect.top - y) < HYSTERESIS && horizontal) {
            edges |= GROW_TOP_EDGE;
        }
        if (Math.abs(cropRect.bottom - y) < HYSTERESIS && horizontal) {
            edges |= GROW_BOTTOM_EDGE;
        }
        // A touch near no edge moves the box if it is inside it and does nothing otherwise.
        if (edges == 0) {
            edges = cropRect.contains((int) x, (int) y) ? MOVE : GROW_NONE;
        }
        return edges;
    }

    /** Moves the box (edge MOVE) or drags the edges hit by a screen distance. */
    void move(int edge, float dx, float dy) {
        // An empty screen box would make the scale factors below divide by zero.
        if (edge == GROW_NONE || cropRect.width() == 0 || cropRect.height() == 0) {
            return;
        }
        // Converts the screen drag into image units. If the box is 400 image units wide but shows
        // 200 px wide, sx is 2 and a 10 px drag moves it 20 units.
        float sx = displayRect.width() / cropRect.width();
        float sy = displayRect.height() / cropRect.height();
        dx *= sx;
        dy *= sy;
        if (edge == MOVE) {
            // Clamps the shift so the whole box stays inside the image. With the box's left at 10,
            // the image's left at 0 and dx of -30, the box moves only -10.
            dx = Math.max(imageRect.left - displayRect.left, Math.min(dx, imageRect.right - displayRect.right));
            dy = Math.max(imageRect.top - displayRect.top, Math.min(dy, imageRect.bottom - displayRect.bottom));
            displayRect.offset(dx, dy);
        } else {
            if ((edge & GROW_LEFT_EDGE) != 0) {
                // Each edge stays inside the image and at least one unit away from the opposite
                // edge, so the box can never turn inside out.
                displayRect.left = Math.max(imageRect.left, Math.min(displayRect.left + dx, displayRect.right - 1));
            }
            if ((edge & GROW_RIGHT_EDGE) != 0) {
                displayRect.right = Math.min(imageRect.right, Math.max(displayRect.right + dx, displayRect.left + 1));
            }
            if ((edge & GROW_TOP_EDGE) != 0) {
                displayRect.top = Math.max(imageRect.top, Math.min(displayRect.top + dy, displayRect.bottom - 1));
            }
            if ((edge & GROW_BOTTOM_EDGE) != 0) {
                displayRect.bottom = Math.min(imageRect.bottom, Math.max(displayRect.bottom + dy, displayRect.top + 1));
            }
            // With a fixed aspect, height follows width. For aspect 2 and width 200, height is
            // 100, but if top is 450 and the image ends at 500, height shrinks to 50 and the right
            // edge is pulled in so the width becomes 100.
            if (aspect > 0) {
                float height = displayRect.width() / aspect;
                if (displayRect.top + height > imageRect.bottom) {
                    height = imageRect.bottom - displayRect.top;
                    displayRect.right = displayRect.left + height * aspect;
                }
                displayRect.bottom = displayRect.top + height;
            }
        }
        // Remaps the changed box to the screen before asking the view to redraw.
        update();
        view.invalidate();
    }

    void draw(Canvas canvas) {
        canvas.save();
        // The grey shade covers everything outside the box and leaves the box itself clear.
        canvas.clipOutRect(cropRect);
        canvas.drawPaint(shade);
        canvas.restore();
        // The outline turns orange while the box is selected or being moved or grown, and is white
        // otherwise.
        outline.setColor(selected || mode != ImageViewTouchBase.ModifyMode.None ? Color.rgb(255, 140, 0) : Color.WHITE);
        canvas.drawRect(cropRect, outline);
    }
}
