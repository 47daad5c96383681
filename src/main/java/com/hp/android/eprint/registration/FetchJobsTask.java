/*
 * Runs loadJobs on a background thread and does nothing else.
 */
package com.hp.android.eprint.registration;

import android.os.AsyncTask;

/**
 * Loads the account's job history off the UI thread.
 */
class FetchJobsTask extends AsyncTask<Void, Void, Boolean> {

    private final PrintJobHistory activity;

    FetchJobsTask(PrintJobHistory activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // No onPostExecute is overridden, so this task does not use the returned value.
        return activity.loadJobs();
    }
}
