/*
 * LinearLayout that measures its height with an upper bound of 1000 raw pixels, not density-scaled
 * units.
 */
package com.hp.android.print;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MaxHeightLinearLayout extends LinearLayout {

    public MaxHeightLinearLayout(Context context) {
        super(context);
    }

    public MaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Limit the height to at most 1000 px
        int height = View.MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // The parent's height spec is discarded. Even an EXACTLY 400 px offer lets the layout size
        // to its content, up to 1000 px.
        super.onMeasure(widthMeasureSpec, height);
    }
}
