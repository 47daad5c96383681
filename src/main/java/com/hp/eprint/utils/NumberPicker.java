/*
 * Adapts the platform picker to a range/current/listener interface. setRange sets the bounds,
 * getCurrent and setCurrent pass straight through to the value, and change events are re-sent with
 * this subclass as their source.
 */
package com.hp.eprint.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A number picker with the range, current value and change listener the page range dialogs use,
 * on top of the platform's number picker.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Limits the value to start..end, both included. */
    public void setRange(int start, int end) {
        // When the new range lies wholly above the old maximum, raising the maximum first keeps
        // the minimum from passing it between the two calls; e.g. old 1..5 and new 8..12 sets max
        // 12, then min 8.
        if (start > getMaxValue()) {
            setMaxValue(end);
            setMinValue(start);
        } else {
            setMinValue(start);
            setMaxValue(end);
        }
    }

    public int getCurrent() {
        return getValue();
    }

    public void setCurrent(int current) {
        setValue(current);
    }

    public void setOnChangeListener(final OnChangedListener listener) {
        // The platform picker holds a single value-change listener, so each call replaces the one
        // set before.
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                // The wrapper itself, not the platform picker argument, is passed on, so listeners
                // receive this type.
                listener.onChanged(NumberPicker.this, oldVal, newVal);
            }
        });
    }
}
