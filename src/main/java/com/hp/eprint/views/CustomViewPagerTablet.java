/*
 * Tablet pager whose allowsTouch answer tells the activity's horizontal scroll view not to
 * intercept a touch. It says so when the touch lands, vertically, inside the current page's
 * preview media area, shifted down by the top padding, and also whenever that page or preview
 * cannot be found.
 */
package com.hp.eprint.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.hp.android.print.R;
import com.hp.android.print.preview.PrintPreviewView;
import com.hp.android.print.utils.Logger;

public class CustomViewPagerTablet extends CustomViewPager {

    private static final String TAG = CustomViewPagerTablet.class.getName();

    public CustomViewPagerTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean allowsTouch(MotionEvent ev) {
        View v = this.findViewWithTag("Page" + String.valueOf(getCurrentItem()));
        if (null == v) {
            Logger.info(TAG, "Invalid view for " + getCurrentItem());
            return true;
        }

        PrintPreviewView pv = (PrintPreviewView)v.findViewById(R.id.preview_photo);
        if (null == pv) {
            Logger.info(TAG, "Invalid printView for " + getCurrentItem());
            return true;
        }

        Rect rect = new Rect(pv.getMediaArea());
        int topPadding =
                getResources().getDimensionPixelSize(R.dimen.preview_padding_top_pdf);

        rect.offset(0, topPadding);
        // Only the y coordinate is really tested, because the rect's own centre x always passes
        // for a non-empty area. Example: media top 100 and bottom 500 with padding 20 becomes 120
        // to 520, so y 510 returns true.
        return rect.contains(rect.centerX(), (int)ev.getY());
    }
}
