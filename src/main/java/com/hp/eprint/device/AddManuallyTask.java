/*
 * Runs the manual printer lookup in AsyncTask order. onPreExecute reads and trims the typed host
 * on the UI thread and shows progress. doInBackground calls the activity's lookupPrinter off that
 * thread. onPostExecute dismisses progress and acts on the result code.
 */
package com.hp.eprint.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.Toast;

import com.hp.android.print.R;

/**
 * Looks up the printer at the address typed in and stores it; a stored or already known printer
 * is handed back as "_PRINTER", an unknown one shows the not-found dialog (id 0).
 */
final class AddManuallyTask extends AsyncTask<Void, Void, LookupResult> {
    private final AddEprinterManuallyActivity activity;
    private ProgressDialog progress;
    private String hostname;

    AddManuallyTask(AddEprinterManuallyActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // The host is read here, not in doInBackground, because views may only be touched on the
        // UI thread.
        hostname = ((EditText) activity.findViewById(R.id.addManuallyEdit)).getText().toString().trim();
        progress = AddEprinterManuallyActivity.showProgressDialog(activity);
    }

    @Override
    protected LookupResult doInBackground(Void... params) {
        return activity.lookupPrinter(hostname);
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        // The dialog is dismissed before the finishing check, so it is not left attached to a
        // closing activity.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (activity.isFinishing()) {
            return;
        }
        switch (result.code) {
            // Codes 0 and 1 both return the printer to the caller and close the screen. Code 2
            // opens dialog 0, and any other code shows a generic error toast.
            case 0:
            case 1:
                Intent data = new Intent();
                // The printer must be Parcelable at run time, or this cast throws
                // ClassCastException.
                data.putExtra("_PRINTER", (android.os.Parcelable) result.printer);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
                break;
            case 2:
                activity.showDialog(0);
                break;
            default:
                Toast.makeText(activity, R.string.cErrorWasEncountered, Toast.LENGTH_LONG).show();
        }
    }
}
