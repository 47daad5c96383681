package com.hp.android.print.job.info;

import android.content.Context;

/**
 * Describes a print setting's value for display: a label built with a context, an icon's resource id
 * and whether it is selected.
 */
public interface PrintJobInfo {
    public String getLabel(Context context);

    public int getIconResId();

    public boolean isSelected();
}
