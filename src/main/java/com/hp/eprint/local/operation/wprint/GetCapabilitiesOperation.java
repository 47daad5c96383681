/*
 * Asks the wPrint service for a printer's print options and status, and delivers the converted
 * answer to a callback. getCapabilities reads the printer URI from the bundle and puts its path
 * and the refresh flag into a request intent. It passes that intent to WPrintConnection together
 * with a Messenger that wraps the caller's handler. The service's reply arrives as a Message on
 * that handler, whose handleMessage turns it into a call to onError or onResult.
 */
package com.hp.eprint.local.operation.wprint;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;

import org.ralvino.PrintAPIsMap;

/**
 * Operation to get the capabilities of a given printer
 */
public class GetCapabilitiesOperation {
    private static final String TAG = GetCapabilitiesOperation.class.getName();

    /**
     * @param printerBundle    a printer execution extras bundle containing a URI under the "org.ralvino.intent.extra.PRINTER" key
     * @param responseMessages handler that will receive the capabilities as extras of the intent in the Message object
     */

    public static void getCapabilities(final Bundle printerBundle, final CapabilitiesCallbackHandler responseMessages) {
        // Defaults to asking for refreshed capabilities.
        getCapabilities(printerBundle, responseMessages, true);
    }

    public static void getCapabilities(final Bundle printerBundle, final CapabilitiesCallbackHandler responseMessages, boolean refreshCapabilities) {
        Log.d(TAG, "::GetCapabilitiesOperation:getCapabilities: " + refreshCapabilities + ", " + UiUtils.bundleToString(printerBundle));

        // A null bundle is only logged: no callback runs, so the caller gets no reply at all.
        if (printerBundle == null) {
            Log.e(TAG, "No printer bundle to get capabilities");
        } else {
            final Uri printer = printerBundle.getParcelable("org.ralvino.intent.extra.PRINTER");

            if (printer == null) {
                Log.d(TAG, "No printer available to get its capabilities, please check wifi connectivity.");

                responseMessages.onError("No printer available to get its capabilities, please check wifi connectivity.");

            } else {
                // The URI's path, not its host, is sent as the printer address.
                final String ip = printer.getPath();

                Log.d(TAG, "Requesting capabilities for " + ip);

                final Intent intent = new Intent("org.ralvino.intent.ACTION_GET_PRINT_OPTIONS_AND_STATUS");

                intent.putExtra("printer-address", ip);
                intent.putExtra("refresh-capabilities", refreshCapabilities);
                try {
                    // Send failures, including a full pending queue, are only logged, and the
                    // handler is then never called.
                    WPrintConnection.getConnection().send(intent, new Messenger(responseMessages));
                } catch (final Exception e) {
                    Log.e(TAG, "Failed to send a message ", e);
                }
            }
        }
    }

    /**
     * Replies are handled on this handler's looper; subclasses supply onResult and onError.
     */
    public static abstract class CapabilitiesCallbackHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            Log.d(TAG, "::GetCapabilitiesOperation:handleMessage");
            // msg.obj must be the reply Intent, or the cast throws.
            final Intent responseIntent = (Intent) msg.obj;
            final Bundle bundle = responseIntent.getExtras();

            Log.d(TAG, "wPrint response: " + responseIntent + " " + bundle);
            // The error action passes the print-error text on; every other action is treated as
            // success.
            if (responseIntent.getAction().equals("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR")) {
                onError(responseIntent.getStringExtra("print-error"));
            } else {
                final Bundle printer = PrintAPIsMap.convertPrintCapabilitiesFromWprintToPrintAPI(bundle);

                // Marks the converted bundle as holding resolved capabilities.
                printer.putBoolean("com.hpeprint.intent.extra.PRINTER_CAPABILITIES_RESOLVED", true);
                Log.d(TAG, "wPrint response printer: " + printer);

                onResult(printer);
            }

            super.handleMessage(msg);
        }


        public abstract void onResult(Bundle printer);

        public abstract void onError(String message);
    }
}
