/*
 * Defines the print quality choices, each pairing the name string that toString returns with label
 * and icon resources. fromName turns a stored name such as FastDraft back into its constant.
 */
package com.hp.eprint.options;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.info.PrintJobInfo;

/** Print Quality option */
public enum PrintQuality implements PrintJobInfo {

    AUTO("Auto", R.string.cQualityAuto, R.drawable.ic_setting_option_icon_quality_auto),
    BEST("Best", R.string.cQualityBest, R.drawable.ic_setting_option_icon_quality_best),
    FAST_DRAFT("FastDraft", R.string.cQualityDraft, R.drawable.ic_setting_option_icon_quality_draft),
    NORMAL("Normal", R.string.cQualityNormal, R.drawable.ic_setting_option_icon_quality_normal);

    private final String name;
    private final int labelResId, iconResId;

    PrintQuality(String name, int labelResId, int iconResId) {
        this.name = name;
        this.labelResId = labelResId;
        this.iconResId = iconResId;
    }

    /**
     * Case-sensitive exact match; null or unrecognized names fall back to NORMAL rather than AUTO.
     */
    public static PrintQuality fromName(String name) {
        for (PrintQuality quality : values()) {
            if (quality.name.equals(name)) return quality;
        }
        return NORMAL;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(labelResId);
    }

    /**
     * Always false for every constant.
     */
    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
