/*
 * Shows a yes/no dialog suggesting a nearby printer and passes the answer to a listener given
 * through setListener. The printer model name comes from the
 * "org.ralvino.intent.extra.PRINTER_MODEL" argument. Each button calls the listener first and then
 * reports a yes or no analytics event. Creating the dialog reports a page view.
 */
package com.hp.android.print.preview.ble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.hp.android.print.R;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.services.analytics.AnalyticsIntents;

public class BleSuggestionDialog extends DialogFragment {

    public interface BleDialogListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Null until setListener is called; while it is null, both buttons only close the dialog and
     * no answer event is logged.
     */
    private BleDialogListener listener;

    private void logEvent(String value) {
        // The event carries the app dimension, the BLE dialog label, the answer value and the
        // current number of discovered printers. It is sent as a service intent, so the fragment
        // must still be attached to an activity.
        Intent intent = AnalyticsIntents.eventIntent(AnalyticsIntents.AnalyticsDimension.APP.getLabel(),
                AnalyticsIntents.AnalyticsLabel.BLE_DIALOG.getLabel(), value,
                DiscoveryManager.getInstance().getPrinterList().getCount());
        getActivity().startService(intent);
    }

    public void setListener(BleDialogListener listener) {
        this.listener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.ble_connection_dialog, null);
        builder.setView(rootView);
        // The arguments must hold the printer model string, which is formatted into the message
        // text.
        builder.setTitle(getString(R.string.cVeryCloseBlePrinterTitle))
                .setMessage(String.format(getString(R.string.cVeryCloseBlePrinterText),
                        getArguments().getString("org.ralvino.intent.extra.PRINTER_MODEL")))
                .setPositiveButton(getString(R.string.cYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onConfirm();
                            logEvent(AnalyticsIntents.AnalyticsValue.YES.getValue());
                        }
                    }
                }).setNegativeButton(getString(R.string.cNo), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onCancel();
                    logEvent(AnalyticsIntents.AnalyticsValue.NO.getValue());
                }
            }
        });
        // Sent each time the dialog is created, so recreating the fragment records another page
        // view.
        Intent intent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_BLE_DIALOG_SUGGESTED);
        getActivity().startService(intent);
        return builder.create();
    }

}
