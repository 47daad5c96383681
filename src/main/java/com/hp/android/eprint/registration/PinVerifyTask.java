/*
 * Hides the keyboard and shows a dialog, checks the PIN in the background through verifyPin, then
 * removes the dialog. It then either finishes the screen or shows the error dialog.
 */
package com.hp.android.eprint.registration;

import android.content.Context;
import android.os.AsyncTask;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

/**
 * Verifies the PIN of step 2 off the UI thread, behind the wait dialog; success ends the screen
 * with the account result, failure shows the registration error.
 */
class PinVerifyTask extends AsyncTask<String, Void, Boolean> {

    private final PINRegistrationActivity activity;
    /**
     * Token of the window that holds the PIN field; onPreExecute needs it to hide the keyboard.
     */
    private final IBinder windowToken;

    PinVerifyTask(PINRegistrationActivity activity, IBinder windowToken) {
        this.activity = activity;
        this.windowToken = windowToken;
    }

    @Override
    protected void onPreExecute() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 puts no condition on hiding the keyboard.
        imm.hideSoftInputFromWindow(windowToken, 0);
        activity.showDialog(4660);
    }

    @Override
    protected Boolean doInBackground(String... pins) {
        // The PIN is the first argument passed to execute; any further arguments are ignored.
        return activity.verifyPin(pins[0]);
    }

    @Override
    protected void onPostExecute(Boolean verified) {
        // This is the id shown in onPreExecute; it is removed in both outcomes, so the wait dialog
        // never stays up.
        activity.removeDialog(4660);
        if (verified) {
            activity.finish();
        } else {
            activity.showDialog(12237514);
        }
    }
}
