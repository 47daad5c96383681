package com.hp.android.print.preview;

import android.view.ViewGroup;

/**
 * Interface used for adjusting the layout of an underlying view.
 *
 */
public interface LayoutAdjustable {

    /**
     * Applies the passed in {@link android.view.ViewGroup.LayoutParams} to the underlying
     * {@link android.view.ViewGroup}.
     *
     * @param lp {@link android.view.ViewGroup.LayoutParams} to apply to the underlying
     *                                                      {@link android.view.ViewGroup}
     */
    public void applyLayoutParams(ViewGroup.LayoutParams lp);

    /**
     * Refresh causes the underlying {@link android.view.View} to regenerate its contents.
     *
     */
    public void refresh();
}
