/*
 * FrameLayout that adds a custom_selected drawable state, so a selector can style a chosen item
 * apart from the platform's selected state. setCustomSelected stores the flag and asks for the
 * drawable state to be rebuilt, which calls onCreateDrawableState.
 */
package com.hp.android.print.preview.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.hp.android.print.R;

public class CustomSelectedFrameLayout extends FrameLayout
{
    private static final int[] CUSTOM_SELECTED_STATE = new int[] { R.attr.custom_selected };

    private boolean customSelected;

    public CustomSelectedFrameLayout(Context context)
    {
        super(context);
    }

    public CustomSelectedFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        final int[] drawableState;

        if(customSelected)
        {
            // One extra slot is reserved so that mergeDrawableStates has room for the added state.
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, CUSTOM_SELECTED_STATE);
        }else
        {
            drawableState = super.onCreateDrawableState(extraSpace);
        }

        return drawableState;
    }

    public void setCustomSelected(boolean customSelected)
    {
        // Refreshes only when the flag actually changes.
        if (this.customSelected != customSelected)
        {
            this.customSelected = customSelected;
            refreshDrawableState();
        }
    }
}
