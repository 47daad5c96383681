/*
 * One runnable per job, carrying that job to the screen's adapter.
 */
package com.hp.android.eprint.registration;

import com.hp.android.eprint.api.PrintJobRecord;

/**
 * Adds one loaded job to the history list, on the UI thread.
 */
class AddJobRunnable implements Runnable {

    private final PrintJobHistory activity;
    private final PrintJobRecord job;

    AddJobRunnable(PrintJobHistory activity, PrintJobRecord job) {
        this.activity = activity;
        this.job = job;
    }

    @Override
    public void run() {
        // The adapter must be changed on the UI thread; jobs appear in the order their runnables
        // run.
        activity.adapter.add(job);
    }
}
