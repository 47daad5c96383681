/*
 * Base for per-category handlers of a job shown in an activity. create chooses
 * JobStatusDialogHandler, RemoveJobDialog or CancelJobController from the printer-category extra,
 * with CancelJobController for missing or other values. cancelJob and deleteJob send a service
 * intent with the job id and then report the list position through JobListener. The activity must
 * implement JobListener, since the constructor casts it and throws ClassCastException otherwise.
 * Subclasses supply onIntent and getRemoveNotificationMessageId; onStart is an optional hook.
 */
package com.hp.android.print.job;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.android.print.utils.IntentUtils;

public abstract class PrintJobHandler {

    public PrintJobHandler(Activity activity){
        this.activity = activity;
        this.listener = (JobListener) this.activity;
    }

    public static PrintJobHandler create(Bundle extras, Activity activity) {
        PrintJobHandler handler = null;
        // The empty default keeps the string switch from throwing on a missing category.
        String printerCategory = extras.getString("org.ralvino.intent.extra.PRINTER_CATEGORY", "");
        switch (printerCategory) {
            case "com.hpeprint.intent.category.PPL":
                handler = new JobStatusDialogHandler(activity);
                break;
            case "com.hpeprint.intent.category.LOCAL":
                handler = new RemoveJobDialog(activity);
                break;
            default:
                handler = new CancelJobController(activity);
        }
        return handler;
    }

    protected Activity activity;
    protected JobListener listener;

    public void onStart(){};

    public abstract void onIntent(Bundle extras);

    public void cancelJob(Bundle extras, int position) {
        String category = extras.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
        Intent cancelIntent = IntentUtils.createIntent(activity, "org.ralvino.intent.action.CANCEL_JOB", category);

        // Bundle.getInt gives 0 when the job id is missing, so such a request carries id 0.
        cancelIntent.putExtra("com.hpeprint.intent.extra.JOB_ID", extras.getInt("com.hpeprint.intent.extra.JOB_ID"));
        cancelIntent.putExtra("print-job-handle", extras.getString("print-job-handle"));
        activity.startService(cancelIntent);
        // true asks the listener to select the next record after a cancel; deleteJob passes false.
        listener.onJobUpdated(position, true);
    }

    public abstract int getRemoveNotificationMessageId();

    public void deleteJob(Bundle extras, int position){
        String category = extras.getString("org.ralvino.intent.extra.PRINTER_CATEGORY");
        Intent delete = IntentUtils.createIntent(activity, "com.hpeprint.intent.action.DELETE_JOB", category);

        delete.putExtra("com.hpeprint.intent.extra.JOB_ID", extras.getInt("com.hpeprint.intent.extra.JOB_ID"));
        delete.putExtra("org.ralvino.intent.extra.PRINTER_CATEGORY", category);
        activity.startService(delete);
        listener.onJobUpdated(position, false);
    }

    public interface JobListener {
        public void onJobUpdated(int position, boolean selectNextRecord);
    }
}
