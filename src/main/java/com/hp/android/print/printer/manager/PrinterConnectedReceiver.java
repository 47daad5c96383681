/*
 * Handles the printer-connected broadcast by asking DiscoveryManager to find the local printer at
 * the Wi-Fi Direct address. When that printer is found, the callback makes it PrintersManager's
 * current printer. Broadcasts with any other action are only logged.
 */
package com.hp.android.print.printer.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.WifiUtils;

public class PrinterConnectedReceiver extends BroadcastReceiver {

    private static final String TAG = PrinterConnectedReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "::PrinterConnectedReceiver:onReceive: " + DialogUtils.bundleToString(intent.getExtras()));
        String action = intent.getAction();
        // The constant is the receiver, so a broadcast with a null action does nothing after the
        // log line.
        if ("com.hpeprint.intent.action.PRINTER_CONNECTED".equals(action)) {

            // The Wi-Fi Direct address is used for the printer reached after this broadcast. The
            // listener makes the found printer the current printer.
            DiscoveryManager.getInstance().findLocalPrinter(WifiUtils.WIFI_DIRECT_IP, true, new PrinterFoundListener() {
                @Override
                public void onPrinterFound(CombinedPrinter printer) {
                    // Only this callback changes the current printer, so no change happens if the
                    // printer is never found.
                    Logger.info(TAG, "Setting new WP2P printer: " + printer);
                    PrintersManager.getInstance().setCurrentPrinter(printer);
                }
            });
        }
    }
}
