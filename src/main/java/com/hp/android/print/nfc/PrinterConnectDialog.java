/*
 * Asks the user how to connect to an NFC printer and passes the choice to the NfcHelper given by
 * setup. Both buttons call saveNfcPreference and then switchToNfcPrinterNow(false); they differ
 * only in the flag passed to saveNfcPreference, true for just once and false for always.
 * Cancelling clears the printing flag and reports a connection error with a null exception, which
 * ConnectionCallback documents as a cancellation. Creating the dialog also reports an analytics
 * page chosen by the host activity.
 */
package com.hp.android.print.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.hp.android.print.EprintTabletMainActivity;
import com.hp.android.print.R;
import com.hp.android.print.preview.BasePreviewActivity;
import com.hp.android.print.printer.PrintersActivity;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.android.services.analytics.AnalyticsIntents.PageUrl;

public class PrinterConnectDialog extends DialogFragment {
    
    private static final String TAG = PrinterConnectDialog.class.getName();
    
    /**
     * Host set by setup; analyticsOptions checks its class and starts the analytics service on it.
     */
    private Activity activity = null;
    
    private NfcHelper pendingActions = null;

    /**
     * Main and preview hosts report the preview options page, the printers list reports its own
     * page, and any other host sends nothing.
     */
    private void analyticsOptions() {          
        Intent serviceIntent = null;
        
        if (EprintTabletMainActivity.class.isInstance(activity) || BasePreviewActivity.class.isInstance(activity)) {
            serviceIntent = AnalyticsIntents.pageIntent(PageUrl.URL_PREVIEW_NFC_OPTIONS);
        } else if (PrintersActivity.class.isInstance(activity)) {
            serviceIntent = AnalyticsIntents.pageIntent(PageUrl.URL_PRINTERS_NFC_OPTIONS);
        }
        
        if (serviceIntent != null) {
            // Only reached when activity matched one of the classes, so it is not null here.
            activity.startService(serviceIntent);
        }
    }

    public void setup(Activity activity, NfcHelper pendingActions) {
        this.activity = activity;
        this.pendingActions = pendingActions;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        NfcHelper.setPrinting(false);
        
        // When either the helper or its listener is absent, the cancel is not reported to anyone.
        if (pendingActions != null && pendingActions.getResultListener() != null) {
            pendingActions.getResultListener().onConnectionError(null);
        }        
        
        super.onCancel(dialog);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Logger.info(TAG, "Creating a " + PrinterConnectDialog.class.getSimpleName());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cConnectToPrinter)
                .setMessage(R.string.cConnectoToPrinterDisclaimer)
                .setPositiveButton(R.string.cAlways, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked always button
                        if (pendingActions == null) {
                            return;
                        }
                        pendingActions.saveNfcPreference(false);
                        pendingActions.switchToNfcPrinterNow(false);
                    }
                })
                .setNegativeButton(R.string.cJustOnce, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked just once button
                        if (pendingActions == null) {
                            return;
                        }
                        pendingActions.saveNfcPreference(true);
                        pendingActions.switchToNfcPrinterNow(false);
                    }
                });
        
        analyticsOptions();

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
