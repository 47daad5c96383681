/*
 * Two-thumb variant of CustomSeekBar: both thumbs are drawn, either can be grabbed by touch, and
 * the pressed one shows its value above it. Listeners receive the selected minimum and maximum
 * together. The selected stretch is painted with the unified_font_blue_dark colour, set before
 * each draw.
 */
package com.hp.eprint.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.hp.android.print.R;

public class RangeSeekBar extends CustomSeekBar {

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(Integer.valueOf(1), Integer.valueOf(100), context, attrs);
    }

    public interface OnRangeChangeListener {
        public void onRangeChanged(RangeSeekBar bar, Integer min, Integer max);
    }

    public RangeSeekBar(Integer absoluteMin, Integer absoluteMax, Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Thumb thumbAt(float touchX) {
        final boolean minThumb = isThumbAt(touchX, normalizedMin);
        final boolean maxThumb = isThumbAt(touchX, normalizedMax);
        // Example: on a 400 px wide bar, a touch at x 300 gives 0.75 and takes MIN, while x 100
        // gives 0.25 and takes MAX.
        if (minThumb && maxThumb) {
            // Both thumbs are under the touch, decide by the half of the bar that was touched
            return (touchX / getWidth()) > CENTER_RATIO ? Thumb.MIN : Thumb.MAX;
        }
        if (minThumb) {
            return Thumb.MIN;
        }
        return maxThumb ? Thumb.MAX : null;
    }

    /**
     * The listener must be an OnRangeChangeListener because of this cast, so it has to be set
     * through setOnRangeSeekBarChangeListener rather than the inherited setter.
     */
    @Override
    protected void notifyValueChanged() {
        ((OnRangeChangeListener) listener).onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }

    @Override
    protected void drawThumbs(Canvas canvas) {
        // Draw the thumb bitmap on the current value of the bar progress
        drawThumb(normalizedToX(normalizedMin), Thumb.MIN.equals(pressedThumb), canvas);
        drawThumb(normalizedToX(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas);

        if (Thumb.MIN.equals(pressedThumb)) {
            drawValueAboveThumb(getSelectedMinValue(), normalizedToX(normalizedMin), canvas);
        }
        if (Thumb.MAX.equals(pressedThumb)) {
            drawValueAboveThumb(getSelectedMaxValue(), normalizedToX(normalizedMax), canvas);
        }

    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        // Set before super.onDraw, which resolves selectedColor when it paints the selected rect.
        selectedColor = R.color.unified_font_blue_dark;
        super.onDraw(canvas);
     
    }

    /**
     * Stored in the shared listener field that notifyValueChanged casts.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

}
