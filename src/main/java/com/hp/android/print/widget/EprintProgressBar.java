/*
 * Indeterminate progress bar that draws ic_loading and runs a view animation only while it is
 * visible. Every constructor chains into the three-argument one. That constructor loads the
 * animation and starts it at once if the view starts out visible. onVisibilityChanged then starts
 * or clears the animation as visibility changes.
 */
package com.hp.android.print.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.hp.android.print.R;

/**
 * Indeterminate progress bar with a loading animation
 *
 */
public class EprintProgressBar extends ProgressBar {
    private Animation loadingAnimation;

    public EprintProgressBar(final Context context) {
        this(context, null);
    }

    public EprintProgressBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EprintProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setIndeterminate(true);
        setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.ic_loading));

        // apply animation only if the view starts out visible
        loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.indeterminate_progress_bar);
        if (getVisibility() == View.VISIBLE) {
            startAnimation(loadingAnimation);
        }
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Checks this view's own visibility rather than the visibility argument, which may belong
        // to an ancestor.
        if (getVisibility() == View.VISIBLE) {
            startAnimation(loadingAnimation);
        } else {
            clearAnimation();
        }
    }
}
