/*
 * Defines the orientation choices for a print job, each pairing a name string with label and icon
 * resources. toString returns the name and fromName matches it, so a stored name turns back into
 * its constant.
 */
package com.hp.eprint.options;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.info.PrintJobInfo;

/** Orientation option */
public enum Orientation implements PrintJobInfo {

    PORTRAIT("Portrait", R.string.cPortrait, R.drawable.ic_setting_option_icon_orientation_portrait),
    LANDSCAPE("Landscape", R.string.cLandscape, R.drawable.ic_setting_option_icon_orientation_landscape),
    AUTO("Auto", R.string.cAutoSelect, 0);

    private final String name;
    private final int labelResId, iconResId;
    Orientation(String name, int labelResId, int iconResId) {
        this.name = name;
        this.labelResId = labelResId;
        this.iconResId = iconResId;
    }

    /**
     * Exact, case-sensitive match on the name; null or unknown input, e.g. portrait in lowercase,
     * falls back to PORTRAIT.
     */
    public static Orientation fromName(String name) {
        for (Orientation orientation : values()) {
            if (orientation.name.equals(name)) return orientation;
        }
        return PORTRAIT;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(labelResId);
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

}
