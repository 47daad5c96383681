/*
 * Turns a printer-found or single-printer-found broadcast into a Printer built from the intent
 * extras and hands it to DiscoveryManager. Any other action is only logged.
 */
package com.hp.android.print.printer.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hp.android.print.printer.Printer;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;

public class PrinterDiscoveryReceiver extends BroadcastReceiver {

    private static final String TAG = PrinterDiscoveryReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "::PrinterDiscoveryReceiver:onReceive: " + DialogUtils.bundleToString(intent.getExtras()));
        String action = intent.getAction();
        if ("org.ralvino.intent.action.PRINTER_FOUND".equals(action) || "com.hpeprint.intent.action.SINGLE_PRINTER_FOUND".equals(action)) {
            Printer printer = Printer.newInstance(intent.getExtras());
            // A null Printer means none could be built from the extras. The broadcast is then
            // dropped with a log line instead of being added.
            if (printer != null) {
                DiscoveryManager.getInstance().addPrinter(printer);
            } else {
                Logger.info(TAG, "::PrinterDiscoveryReceiver:onReceive: Cancelling since couldn't get the printer bundle");
            }
        }
    }

}
