/*
 * Defines the page-range choices for a print job with the lowercase names all, single and multi
 * that toString returns. PageSelection switches on these constants to format its range, and
 * getIconResId gives 0 for each.
 */
package com.hp.eprint.options;

import android.content.Context;

import com.hp.android.print.R;
import com.hp.android.print.job.info.PrintJobInfo;

/** Page range option */
public enum PageRange2 implements PrintJobInfo {

    ALL("all", R.string.cAllPages),
    SINGLE("single", R.string.cSinglePage),
    MULTI("multi", R.string.cMultiplePages);

    private String name;
    private int labelResId;

    PageRange2(String name, int labelResId) {
        this.name = name;
        this.labelResId = labelResId;
    }

    @Override
    public int getIconResId() {
        return 0;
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
