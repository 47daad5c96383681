/*
 * Adjusts the preview screen after orientation changes: the printer selector bar gets a fixed
 * 600-pixel width in anything but portrait and wraps its content in portrait. rotate also makes
 * the image ViewPager's adapter refresh once, after the next layout pass.
 * setOrientationDuringCreate applies the same width rule from the activity's current configuration
 * when the screen is created.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.hp.android.print.utils.Log;

class ImagePreviewRotateHelper {
    static final String TAG = ImagePreviewRotateHelper.class.getName();
    private static final int PRINTER_VIEW_WIDTH_LANDSCAPE = 600;

    static void rotate( Configuration configuration, final RelativeLayout relativeLayout, final ViewPager mImageViewPager ) {
        // Once the ViewPager has been laid out, notify its adapter so the pages
        // get a chance to redraw themselves after the orientation change.
        if (mImageViewPager != null) {
        	// The listener removes itself after its first call, so the adapter is notified once
        	// per rotation and not on every later layout.
        	mImageViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                	mImageViewPager.getAdapter().notifyDataSetChanged();
                	mImageViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }

        // Runs at once, before the pager's deferred refresh.
        adaptPrinterView(configuration.orientation, relativeLayout);

    }

    /**
     * A null activity, resources or configuration makes this a no-op. The orientation check lets 0
     * (undefined) through, and adaptPrinterView then treats it as landscape.
     */
    static void setOrientationDuringCreate(Activity mActivity, final RelativeLayout relativeLayout) {
        Log.d(TAG, "setOrientationDuringCreate"); //$NON-NLS-1$

        // Get the current screen orientation and adapt the printer selector bar layout accordingly.
        if (mActivity != null && mActivity.getResources() != null && mActivity.getResources().getConfiguration() != null && mActivity.getResources().getConfiguration().orientation >= 0)
        {
            Log.d(TAG, "\n\tactivity=" + mActivity); //$NON-NLS-1$
            Log.d(TAG, "\n\trelativeLayout=" + relativeLayout); //$NON-NLS-1$
            Log.d(TAG, "\n\tmActivity.getResources()=" + mActivity.getResources()); //$NON-NLS-1$
            Log.d(TAG, "\n\tmActivity.getResources().getConfiguration()=" + mActivity.getResources().getConfiguration()); //$NON-NLS-1$
            Log.d(TAG, "\n\tmActivity.getResources().getConfiguration().orientation=" + String.valueOf(mActivity.getResources().getConfiguration().orientation)); //$NON-NLS-1$
            adaptPrinterView(mActivity.getResources().getConfiguration().orientation, relativeLayout);
        }

    }

    static void adaptPrinterView(int orientation, RelativeLayout printerView) {
        Log.d(TAG, "adaptPrinterView"); //$NON-NLS-1$

        if (printerView != null && printerView.getLayoutParams() != null)
        {
            Log.d(TAG, "\n\tRelativeLayout=" + printerView); //$NON-NLS-1$
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) printerView.getLayoutParams();
            Log.d(TAG, "\n\tRelativeLayout.LayoutParams=" + printerView.getLayoutParams()); //$NON-NLS-1$
            // Any value other than portrait, landscape and undefined included, gets the fixed
            // width, which layout params read as pixels.
            if (orientation != Configuration.ORIENTATION_PORTRAIT) 
                params.width = PRINTER_VIEW_WIDTH_LANDSCAPE;
            else
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;     
            
            // Setting the params back makes the view request a new layout; changing the width
            // field alone would not.
            printerView.setLayoutParams(params);
        }

    }
}
