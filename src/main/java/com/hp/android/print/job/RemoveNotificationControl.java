/*
 * Base for the per-category controls that remove a print-job notification from an activity. create
 * picks a local, PPL or cloud subclass from the PRINTER_CATEGORY extra, and subclasses supply the
 * dialog and message. deleteJob and cancelJob start a job service request, then report the removal
 * back to the activity.
 */
package com.hp.android.print.job;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.android.print.utils.IntentUtils;

public abstract class RemoveNotificationControl {

    public static interface OnNotificationRemovedListener {
        public void onNotificationRemoved(int notificationId, boolean isCanceledJob);
    }

    protected Activity mActivity;
    protected OnNotificationRemovedListener mListener;

    public RemoveNotificationControl(final Activity activity) {
        mActivity = activity;
        // The activity doubles as the listener, so it must implement OnNotificationRemovedListener
        // or this cast throws ClassCastException.
        mListener = (OnNotificationRemovedListener) activity;
    }

    public abstract int getRemoveNotificationMessageId();

    public void onCancelJobClick() {
        // Do nothing unless redefined
    }

    public abstract void showDialog(Bundle info);

    /**
     * Sends DELETE_JOB with the job id and category, then tells the listener with isCanceledJob
     * false; the job id is 0 if the bundle lacks it.
     */
    public void deleteJob(Bundle info, int notificationId) {
        final String printerCategory = info.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
        final Intent intentAux = IntentUtils.createIntent(mActivity,
                "com.hpeprint.intent.action.DELETE_JOB", printerCategory);
        intentAux.putExtra("com.hpeprint.intent.extra.JOB_ID", info.getInt("com.hpeprint.intent.extra.JOB_ID"));
        intentAux.putExtra("org.ralvino.intent.extra.PRINTER_CATEGORY", printerCategory);
        mActivity.startService(intentAux);

        mListener.onNotificationRemoved(notificationId, false);
    }

    /**
     * Unlike deleteJob, this sends the print-job handle instead of the category extra and reports
     * isCanceledJob true.
     */
    public void cancelJob(Bundle info, int notificationId) {
        final String printerCategory = info.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
        Intent intentAux = IntentUtils.createIntent(mActivity,
                "org.ralvino.intent.action.CANCEL_JOB", printerCategory);
        intentAux.putExtra("com.hpeprint.intent.extra.JOB_ID", info.getInt("com.hpeprint.intent.extra.JOB_ID"));
        intentAux.putExtra("print-job-handle",
                info.getString("print-job-handle"));
        mActivity.startService(intentAux);

        // Notify the listener that the job was canceled
        mListener.onNotificationRemoved(notificationId, true);
    }

    public static RemoveNotificationControl create(Bundle info, final Activity activity) {
        final String category = info.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
        RemoveNotificationControl result = null;
        // The category must be present, since equals is called on it; any category other than
        // LOCAL or PPL gets the cloud control.
        if (category.equals("com.hpeprint.intent.category.LOCAL")) {
            result = new LocalRemoveNotificationControl(activity);
        }
        else if (category.equals("com.hpeprint.intent.category.PPL")) {
            result = new PplRemoveNotificationControl(activity);
        }
        else {
            result = new CloudRemoveNotificationControl(activity);
        }
        return result;
    }
}
