/*
 * ImageView that draws at full opacity while enabled and at 0.3 alpha while disabled. The alpha is
 * reapplied whenever its drawable state changes, which includes toggling enabled.
 */
package com.hp.eprint.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Extended ImageView that dims itself while it is disabled.
 */
public class AlphaImageView extends ImageView {

    public AlphaImageView(Context context) {
        super(context);
    }

    public AlphaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Checked after the super call, so the alpha follows the enabled flag on every state
        // refresh.
        if (isEnabled()) {
            setAlpha(1f);
        } else {
            setAlpha(0.3f);
        }
    }
}
