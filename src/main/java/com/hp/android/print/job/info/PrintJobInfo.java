package com.hp.android.print.job.info;

import android.content.Context;

/**
 * Describes a print job for display: a label built with a context, a numeric id and whether it can
 * still be cancelled.
 */
public interface PrintJobInfo {
    public String getJobLabel(Context context);

    public int getJobId();

    public boolean isCancelable();
}
