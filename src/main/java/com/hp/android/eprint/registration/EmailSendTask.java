/*
 * Shows a dialog, runs submitEmail on a background thread, then removes the dialog and either
 * finishes the screen or shows the error dialog.
 */
package com.hp.android.eprint.registration;

import android.os.AsyncTask;

/**
 * Sends the verification email of step 1 off the UI thread, behind the wait dialog; success ends
 * the screen so the account manager opens step 2, failure shows the registration error.
 */
class EmailSendTask extends AsyncTask<Void, Void, Boolean> {

    private final UsernameRegistrationActivity activity;

    EmailSendTask(UsernameRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; onPostExecute removes the same id.
        activity.showDialog(4660);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs on a background thread, so submitEmail must not touch views.
        return activity.submitEmail();
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // removeDialog, unlike dismissDialog, drops the dialog, so it is rebuilt the next time it
        // is shown.
        activity.removeDialog(4660);
        if (sent) {
            activity.finish();
        } else {
            activity.showDialog(12237514);
        }
    }
}
