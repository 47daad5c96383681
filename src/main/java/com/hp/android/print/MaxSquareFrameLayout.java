/*
 * Frame layout whose measured size is always a square, taken from its normally measured height and
 * capped by a density-scaled limit.
 */
package com.hp.android.print;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.hp.android.print.utils.DialogUtils;

// Caps the measured height to 430 dp and makes the view a square of that
// size
public class MaxSquareFrameLayout extends FrameLayout {

    public MaxSquareFrameLayout(Context context) {
        super(context);
    }

    public MaxSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Children are measured with the original specs, and only this view's own size is overwritten.
     * The parent's width is ignored. For example, at density 2 the cap is 860 px: a measured
     * height of 600 gives 600x600, and 1000 gives 860x860.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int maxSize = DialogUtils.dpToPx(getContext(), 430);

        int size = getMeasuredHeight();
        getMeasuredWidth();

        if (getMeasuredHeight() > maxSize) {
            size = maxSize;
        }

        setMeasuredDimension(size, size);
    }
}
