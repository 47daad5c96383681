/*
 * A FrameLayout that can add the custom_selected attribute to its drawable state, so state-list
 * drawables on it can react to that state. setCustomSelected stores the flag and asks for a
 * refresh only when the value changes. The framework then calls onCreateDrawableState, which
 * appends the extra state only while the flag is true.
 */
package com.hp.android.print.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.hp.android.print.R;

public class CustomSelectedFrameLayout extends FrameLayout {

    private static final int[] CUSTOM_SELECTED_STATE = new int[]{R.attr.custom_selected};

    private boolean customSelected;

    public CustomSelectedFrameLayout(Context context) {
        super(context);
    }

    public CustomSelectedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState;

        if (customSelected) {
            // One extra slot is requested because mergeDrawableStates writes the added state into
            // spare room at the end of the returned array.
            final int[] states = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(states, CUSTOM_SELECTED_STATE);

            drawableState = states;
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }

        return drawableState;
    }

    /**
     * Indicates whether or not this view should be "custom_selected".
     *
     * @param customSelected true to custom_selected the view, false otherwise
     */
    public void setCustomSelected(boolean customSelected) {
        if (this.customSelected != customSelected) {
            this.customSelected = customSelected;
            refreshDrawableState();
        }
    }
}
