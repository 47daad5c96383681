/*
 * LinearLayout that adds a custom_selected entry to its drawable state, so state lists keyed on
 * that attribute can style it. setCustomSelected stores the flag and rebuilds the state only when
 * the flag changes, and onCreateDrawableState then merges the extra state in.
 */
package com.hp.eprint.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.hp.android.print.R;

public class CustomLinearLayout extends LinearLayout {

    private static final int[] SELECTED_STATE = { R.attr.custom_selected };

    private boolean customSelected;

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getCustomSelected() {
        return customSelected;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is always reserved, so the merge below has room for the custom state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (customSelected) {
            mergeDrawableStates(drawableState, SELECTED_STATE);
        }
        return drawableState;
    }

    public void setCustomSelected(boolean customSelected) {
        if (this.customSelected != customSelected) {
            this.customSelected = customSelected;
            refreshDrawableState();
        }
    }
}
