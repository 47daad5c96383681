/*
 * Runs the activity's lookupPrinter off the UI thread and acts on the returned code back on the UI
 * thread. One task handles one printer, and an AsyncTask instance can be executed only once.
 */
package com.hp.eprint.device;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.hp.android.print.R;

/**
 * Looks up the chosen Wi-Fi printer at the ePrint service and stores it; a stored or already
 * known printer finishes the screen with it, one the service does not know shows the
 * not-discoverable dialog.
 */
final class PrinterInfoTask extends AsyncTask<Printer, Void, PrinterInfoResult> {
    private final AddPrinterFromWifiActivity activity;

    PrinterInfoTask(AddPrinterFromWifiActivity activity) {
        this.activity = activity;
    }

    @Override
    protected PrinterInfoResult doInBackground(Printer... printers) {
        // Only the first argument is used, so execute must be given at least one printer.
        return activity.lookupPrinter(printers[0]);
    }

    @Override
    protected void onPostExecute(PrinterInfoResult result) {
        // The screen may have closed while the lookup ran, and acting then would finish or open a
        // dialog on a closing activity.
        if (activity.isFinishing()) {
            return;
        }
        switch (result.code) {
            case 0:
            case 1:
                activity.finishWithResult(Activity.RESULT_OK, result.printer);
                break;
            case 2:
                activity.showDialog(-1328893790);
                break;
            // Codes 3 and 4, and any other code, end with a generic error toast and leave the
            // screen open.
            default:
                Toast.makeText(activity, R.string.cErrorWasEncountered, Toast.LENGTH_LONG).show();
        }
    }
}
