/*
 * Picks which removal dialog the activity shows for a local job, based on its stored status, and
 * supplies the message string for it.
 */
package com.hp.android.print.job;

import android.app.Activity;
import android.os.Bundle;

import com.hp.android.print.R;

public class LocalRemoveNotificationControl extends RemoveNotificationControl {

    public LocalRemoveNotificationControl(Activity activity) {
        super(activity);
    }

    @Override
    public void showDialog(Bundle bundle) {
        // The status string must equal a PrintJobStatus constant name exactly; valueOf throws
        // otherwise.
        PrintJobStatus jobStatus = PrintJobStatus.valueOf(bundle.getString("com.hpeprint.intent.extra.JOB_STATUS"));
        // Dialog 6 is for a job still processing, dialog 5 for any other job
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
