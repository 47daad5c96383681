/*
 * Enumerates the two-sided printing choices. Each constant carries the name used to store or send
 * it, a label string and an icon, and fromName maps a stored name back to its constant.
 */
package com.hp.eprint.options;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.info.PrintJobInfo;

/** Two-sided option: NONE prints one side, BOOK flips on the long edge, TABLET on the short. */
public enum DuplexMode implements PrintJobInfo {

    NONE("None", R.string.cDuplexNone, R.drawable.ic_setting_option_icon_2sided_normal),
    BOOK("Book", R.string.cDuplexLongEdge, R.drawable.ic_setting_option_icon_2sided_long),
    TABLET("Tablet", R.string.cDuplexShortEdge, R.drawable.ic_setting_option_icon_2sided_short);

    /**
     * The wire name that toString returns; Enum.name() still gives the constant's identifier.
     */
    private final String name;
    private final int labelResId, iconResId;

    DuplexMode(String name, int labelResId, int iconResId) {
        this.name = name;
        this.labelResId = labelResId;
        this.iconResId = iconResId;
    }

    /** Unknown or null names fall back to NONE. */
    public static DuplexMode fromName(String name) {
        for (DuplexMode mode : values()) {
            if (mode.name.equals(name)) return mode;
        }
        return NONE;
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
        // Always false; the enum keeps no selection of its own.
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
