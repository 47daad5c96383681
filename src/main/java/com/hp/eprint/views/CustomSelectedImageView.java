/*
 * ImageView that carries a custom selected drawable state. setCustomSelected records a changed
 * flag and refreshes the drawable state, and onCreateDrawableState then appends the
 * custom_selected attribute while the flag is set.
 */
package com.hp.eprint.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.hp.android.print.R;

public class CustomSelectedImageView extends ImageView {

    private static final int[] SELECTED_STATE = { R.attr.custom_selected };

    private boolean customSelected;

    public CustomSelectedImageView(Context context) {
        super(context);
    }

    public CustomSelectedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState;
        // The extra slot is requested only when the state will be merged, since
        // mergeDrawableStates needs free room at the end of the array.
        if (customSelected) {
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, SELECTED_STATE);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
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
