/*
 * Defines the three colour choices for a print job, each pairing a fixed name with a label string
 * and icon resource. fromName turns a stored name back into a constant, and toString returns that
 * same name, so the two round-trip.
 */
package com.hp.eprint.options;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.info.PrintJobInfo;

/** Color option */
public enum ColorMode implements PrintJobInfo {

    COLOR("Color", R.string.cColor, R.drawable.ic_setting_option_icon_color_color),
    GREY_CMY("Grey_CMY", R.string.cColorGrayscale, R.drawable.ic_setting_option_icon_color_grayscale),
    GREY_K("Grey_K", R.string.cColorBlackOnly, R.drawable.ic_setting_option_icon_color_black);

    private final String name;
    private final int labelResId, iconResId;

    ColorMode(String name, int labelResId, int iconResId) {
        this.name = name;
        this.labelResId = labelResId;
        this.iconResId = iconResId;
    }

    /** Unknown or null names fall back to COLOR. */
    public static ColorMode fromName(String name) {
        for (ColorMode mode : values()) {
            // Matching is exact and case-sensitive, so "color" also falls back to COLOR.
            if (mode.name.equals(name)) return mode;
        }
        return COLOR;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public String getLabel(Context context) {
        // The label is looked up on every call from the given Context, so it follows that
        // Context's current resources.
        return context.getString(labelResId);
    }

    @Override
    public boolean isSelected() {
        // Every constant reports false here.
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
