/*
 * Chooses which dialog to show when a print location job's notification is removed: the cancel
 * dialog while the job is still processing, otherwise the remove dialog. The bundle is passed
 * through to the activity unchanged.
 */
package com.hp.android.print.job;

import android.app.Activity;
import android.os.Bundle;

import com.hp.android.print.R;

/**
 * Removes the notification of a print location (PPL) job. PPL jobs carry PrintJobStatus values,
 * like local jobs, so a job still processing gets the cancel dialog and any other job the remove
 * dialog.
 */
public class PplRemoveNotificationControl extends RemoveNotificationControl {

    public PplRemoveNotificationControl(Activity activity) {
        super(activity);
    }

    @Override
    public void showDialog(Bundle bundle) {
        // Enum valueOf throws if the status string is missing or names no PrintJobStatus constant.
        PrintJobStatus jobStatus = PrintJobStatus.valueOf(bundle.getString("com.hpeprint.intent.extra.JOB_STATUS"));
        if (PrintJobStatus.PROCESSING.equals(jobStatus)) {
            mActivity.showDialog(6, bundle);
        } else {
            mActivity.showDialog(5, bundle);
        }
    }

    @Override
    public int getRemoveNotificationMessageId() {
        return R.string.cRemoveNotificationMessage;
    }
}
