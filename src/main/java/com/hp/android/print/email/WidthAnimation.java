/*
 * Animates a view's width from its width at construction to a target, resetting the layout width
 * on every frame.
 */
package com.hp.android.print.email;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that modifies {@link View} width.
 */
public class WidthAnimation extends Animation {

    View view;
    final int targetWidth;
    final int startWidth;

    public WidthAnimation(View view, int targetWidth) {
        this.view = view;
        this.targetWidth = targetWidth;
        // The start width is captured when the animation is built, so the view should already be
        // laid out by then.
        this.startWidth = view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // A linear blend, so with a start of 100, a target of 300 and a time of 0.5, the width is
        // 200.
        this.view.getLayoutParams().width = (int) (this.startWidth + (this.targetWidth - this.startWidth) * interpolatedTime);
        this.view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
