/*
 * Starts and stops status monitoring of a printer and turns the replies into status updates for
 * the current printer. wPrintPrinterMonitoring sends a start or stop intent, with a reply
 * Messenger, through WPrintConnection to PrinterStatusMonitorService, and the replies arrive in
 * PrinterMonitorHandler. The handler checks that a reply belongs to the current local printer,
 * stores the new status in the current printer bundle and sends a PrintersUpdate through
 * PrintersManager. When a printer that was offline comes back without known traits, the handler
 * fetches its capabilities first, and mCapabilitiesCallback sends the update instead. All state is
 * static and shared: the isMonitored flag gates monitorPrinter, and stops requested without WiFi
 * wait in pendingStopMonitoringIP until flushPendingStopMonitoringPrinterStatus sends them.
 */
package com.hp.android.print.printer.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.job.WPrintUtils;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.PrinterStatusMonitorService;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.WifiUtils;
import com.hp.eprint.local.operation.wprint.GetCapabilitiesOperation;
import com.hp.eprint.local.operation.wprint.WPrintConnection;

import java.util.ArrayList;

import org.ralvino.PrintAPIsMap;

public class PrinterMonitoring {

    private static final String TAG = PrinterMonitoring.class.getName();

    /**
     * One flag for all printers, not one per address: while it is set, any start is dropped, and a
     * stop for any address clears it.
     */
    private static boolean isMonitored = false;

    /**
     * Created during static initialization, so the no-argument Handler binds to the Looper of the
     * thread that first loads this class, and monitoring replies are handled on that thread.
     */
    private static final PrinterMonitorHandler mReplyHandler = new PrinterMonitorHandler();
    /**
     * Sent as the reply target with every start and stop intent, so all replies from the monitor
     * service reach mReplyHandler.
     */
    private static final Messenger mReplyHandlerMessenger = new Messenger(mReplyHandler);
    private static Context mContext = EprintApplication.getAppContext();

    /**
     * Addresses whose stop request was deferred because there was no WiFi; each address is kept
     * once and the list is emptied by flushPendingStopMonitoringPrinterStatus.
     */
    private static ArrayList<String> pendingStopMonitoringIP = new ArrayList<String>();

    private static PrintersManager mPrintersManager = PrintersManager.getInstance();


    /**
     * Used only when a printer returns from offline without traits; the status has already been
     * written to the current printer before getCapabilities is called.
     */
    private static final GetCapabilitiesOperation.CapabilitiesCallbackHandler mCapabilitiesCallback = new GetCapabilitiesOperation.CapabilitiesCallbackHandler() {

        @Override
        public void onError(String msg) {

            Log.d(TAG, "::CapabilitiesCallbackHandler:onError: " + msg);

            // This is the status the handler has just stored, so the status change is still
            // published when the capabilities request fails.
            String currentStatus = mPrintersManager.getCurrentPrinter().getString("com.hpeprint.intent.extra.PRINTER_STATUS");
            PrintersUpdate update = new PrintersUpdate(PrintersUpdate.Type.PRINTER_STATUS_CHANGED, PrinterStatus.fromString(currentStatus));
            mPrintersManager.sendUpdate(update);
        }

        @Override
        public void onResult(Bundle printApiPrinter) {

            Log.d(TAG, "::CapabilitiesCallbackHandler:onResult: " + UiUtils.bundleToString(printApiPrinter));

            // If the current printer changed while the request ran (by category, model, net name
            // or, for local printers, traits), the result is dropped and no update is sent.
            if (PrintersUtils.isDifferentPrinter(PrintersManager.getInstance().getCurrentPrinter(), printApiPrinter)) {

                Log.e(TAG, "Printer has changed");

            } else {

                // Keep the model already known for the current printer
                printApiPrinter.remove("org.ralvino.intent.extra.PRINTER_MODEL");

                // putAll overwrites matching keys in the current printer bundle in place, and
                // PRINTER_CHANGED then carries the whole bundle rather than just the status.
                mPrintersManager.getCurrentPrinter().putAll(printApiPrinter);

                mPrintersManager.sendUpdate(new PrintersUpdate(PrintersUpdate.Type.PRINTER_CHANGED, mPrintersManager.getCurrentPrinter()));
            }
        }
    };

    /**
     * Sends a request only when it changes isMonitored; repeated starts or stops are ignored. The
     * flag does not record which address was started: start(A) sends a start, start(B) is ignored,
     * and stop(B) clears the flag and sends a stop for B.
     */
    public static void monitorPrinter(boolean startMonitoring, String printerIP) {
        Log.d(TAG, "::monitorPrinter " + startMonitoring + ", " + printerIP);

        if (startMonitoring) {
            if (isMonitored) {
                Log.d(TAG, "Start monitoring ignored because a printer is already being monitored");
                return;
            }
            isMonitored = true;
            Log.d(TAG, "Start monitoring printer IP: " + printerIP);
        } else {
            if (!isMonitored) {
                Log.d(TAG, "Stop monitoring ignored because no printer is being monitored");
                return;
            }
            isMonitored = false;
            Log.d(TAG, "Stop monitoring printer IP: " + printerIP);
        }
        wPrintPrinterMonitoring(startMonitoring, printerIP);
    }

    /**
     * Sends the request with no isMonitored check, which lets the pending-list flush stop printers
     * directly. A RemoteException is only logged, so callers cannot tell a failed send, and a flag
     * that monitorPrinter has already changed stays changed.
     */
    public static void wPrintPrinterMonitoring(boolean startMonitoring, String printerIP) {
        Log.d(TAG, "::wPrintPrinterMonitoring " + startMonitoring + ", " + printerIP);

        Intent intent = new Intent();
        if (startMonitoring) {
            intent.setAction("org.ralvino.intent.ACTION_START_MONITORING_PRINTER_STATUS");
        } else {
            intent.setAction("org.ralvino.intent.ACTION_STOP_MONITORING_PRINTER_STATUS");
        }
        intent.putExtra("printer-address", printerIP);
        // include the Messenger to be used for replies
        intent.putExtra("org.ralvino.intent.extra.REPLY_TO", mReplyHandlerMessenger);
        // An explicit component, so the intent names PrinterStatusMonitorService directly instead
        // of relying on its action alone.
        intent.setClass(mContext, PrinterStatusMonitorService.class);

        try {
            // Connect to wPrint service and send the intent
            WPrintConnection.getConnection().send(intent, mReplyHandlerMessenger);
        } catch (RemoteException e) {
            Log.e(TAG, "Problem when sending intent to wPrint", e);
        }
    }

    /**
     * Keeps the printer in a pending list when there is no WiFi connection, so that its monitoring can be stopped
     * later by {@link #flushPendingStopMonitoringPrinterStatus()}.
     */
    public static void addPrinterToPendingList(String printerIP) {
        // The address is queued only when neither WiFi nor WiFi Direct is connected; otherwise the
        // call does nothing.
        if (!WifiUtils.isWifiConnected(mContext) && !WifiUtils.isWifiDirect(mContext)) {
            // We keep at list all the printer that should be un-monitored
            // this list will be cleaned by #flushPendingStopMonitoringPrinterStatus
            Log.d(TAG, "Stop monitoring saved due to lack of WiFi connection");
            // The contains check stops one address from being queued twice, so a flush sends at
            // most one stop per address.
            if (!pendingStopMonitoringIP.contains(printerIP)) {
                pendingStopMonitoringIP.add(printerIP);
            }
        }
    }

    /**
     * Sends a stop for each queued address through wPrintPrinterMonitoring, bypassing
     * monitorPrinter, so isMonitored is not changed; an empty list sends nothing.
     */
    public static void flushPendingStopMonitoringPrinterStatus() {
        Log.d(TAG, "::flushPendingStopMonitoringPrinterStatus");

        if (!pendingStopMonitoringIP.isEmpty()) {
            Log.d(TAG, "Stop monitoring saved due to lack of WiFi connection");
            for (String printerIP : pendingStopMonitoringIP) {
                wPrintPrinterMonitoring(false, printerIP);
            }
            // Cleared after every send, including sends that failed with a logged RemoteException,
            // so those stops are not retried.
            pendingStopMonitoringIP.clear();
        }
    }

    private static class PrinterMonitorHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Log.d(TAG, "::PrinterMonitorHandler:handleMessage: " + msg);

            // Replies are dropped when there is no current printer, when the message carries no
            // Intent, when PrintersManager reports no printer, or when the printer is not local.
            Bundle currentPrinter = mPrintersManager.getCurrentPrinter();
            if (currentPrinter == null ) {
                Log.e(TAG, "Unexpected null printer");
                return;
            }

            if (msg == null || msg.obj == null || !(msg.obj instanceof Intent)) {
                Log.w(TAG, "Ignoring invalid wPrint printer monitoring message");
                return;
            }

            if (!PrintersManager.getInstance().hasPrinter()) {
                Log.w(TAG, "Ignoring wPrint printer monitoring message because printer is null");
                return;
            }

            // The empty default means a current printer with no category is treated as non-local
            // and the reply is ignored.
            String category = currentPrinter.getString("org.ralvino.intent.extra.PRINTER_CATEGORY", "");
            if (!"com.hpeprint.intent.category.LOCAL".equals(category)) {
                Log.w(TAG, "Ignoring wPrint printer monitoring message because printer is not local");
                return;
            }

            Intent intent = (Intent) msg.obj;
            Bundle printer = intent.getExtras();
            // An error reply is only logged; the stored status stays unchanged and no update is
            // sent.
            if (intent.getAction().equals("org.ralvino.intent.ACTION_RETURN_PRINT_ERROR")) {
                String errorDescription = (printer == null) ? "" : printer.getString("print-error");
                Log.e(TAG, "wPrint printer monitoring message error [" + errorDescription + "]");
            }
            else {
                Log.d(TAG, "Printer status bundle: " + UiUtils.bundleToString(printer));
                String currentPrinterModel = currentPrinter.getString("org.ralvino.intent.extra.PRINTER_MODEL");
                String currentPrinterIP = currentPrinter.getString("org.ralvino.intent.extra.PRINTER_NET_NAME");
                String previousPrinterStatus = currentPrinter.getString("com.hpeprint.intent.extra.PRINTER_STATUS");

                // The reported model, address and status are read from the reply extras and
                // compared with the values stored in the current printer.
                String printerModel = PrintAPIsMap.getWprintPrinterModel(printer);
                String printerIP = PrintAPIsMap.getWprintPrinterNetName(printer);
                String printerStatus = WPrintUtils.convertPrinterStatus(printer).toString();

                // If one model is the other with the fixed prefix added (compared ignoring case),
                // both locals are made equal so the model check below passes. A stored model that
                // starts with the prefix is kept; otherwise the stored local takes the reported
                // value. Only the locals change; the bundle keeps its model.
                if (printerModel != null && (currentPrinterModel.equalsIgnoreCase("HP " + printerModel)
                        || printerModel.equalsIgnoreCase("HP " + currentPrinterModel))) {
                    // The models differ only by an "HP " prefix: treat them as the same model
                    Log.w(TAG, "Working around wPrint printer-make-model mismatch: " + currentPrinterModel + " != " + printerModel);

                    if (currentPrinterModel.startsWith("HP ")) {
                        printerModel = currentPrinterModel;
                    }
                    else {
                        currentPrinterModel = printerModel;
                    }
                }

                if (printerIP == null) {
                    Log.w(TAG, "Ignoring wPrint printer monitoring message because IP is null");
                }
                else if (printerStatus == null) {
                    Log.w(TAG, "Ignoring wPrint printer monitoring message because status is null");
                }
                else if ((printerModel != null && !currentPrinterModel.equalsIgnoreCase(printerModel)) || !currentPrinterIP.equalsIgnoreCase(printerIP)) {
                    Log.w(TAG, "wPrint is monitoring a different printer: " + currentPrinterModel + "@" + currentPrinterIP + " != " + printerModel + "@" + printerIP);

                    // Only a different address stops monitoring, and it goes through
                    // monitorPrinter, which clears isMonitored; a model-only mismatch keeps
                    // monitoring running.
                    if (!currentPrinterIP.equalsIgnoreCase(printerIP)) {
                        Log.e(TAG, "Stop monitoring unexpected printer: " + printerModel + "@" + printerIP);
                        monitorPrinter(false, printerIP);
                    }
                    // OFFLINE is stored and published without comparing it to the previous status,
                    // so an update is sent even when the printer was already offline.
                    printerStatus = PrinterStatus.OFFLINE.toString();
                    // Keep current model/ip as well and
                    // just set offline for current printer explicitly
                    currentPrinter.putString("com.hpeprint.intent.extra.PRINTER_STATUS", printerStatus);
                    PrintersUpdate update = new PrintersUpdate(PrintersUpdate.Type.PRINTER_STATUS_CHANGED, PrinterStatus.fromString(printerStatus));
                    mPrintersManager.sendUpdate(update);
                }
                else if (printerStatus.equalsIgnoreCase(previousPrinterStatus)) {
                    Log.d(TAG, "Ignoring wPrint printer monitoring message because status hasn't changed");
                }
                else {
                    Log.d(TAG, "Status changed " + currentPrinterModel + "@" + currentPrinterIP + " from " + previousPrinterStatus + " to " + printerStatus);
                    // Stored before branching, so both the status update and the capabilities
                    // callback see the new status.
                    currentPrinter.putString("com.hpeprint.intent.extra.PRINTER_STATUS", printerStatus);

                    // Example: the previous status is OFFLINE and the bundle has no traits key, so
                    // getInt returns 0; capabilities are fetched, and the callback publishes
                    // PRINTER_CHANGED on success or PRINTER_STATUS_CHANGED on error instead of
                    // this branch sending one.
                    if (previousPrinterStatus.equalsIgnoreCase(PrinterStatus.OFFLINE.toString())
                            && currentPrinter.getInt("org.ralvino.intent.extra.PRINTER_TRAITS", 0) == 0) {
                        GetCapabilitiesOperation.getCapabilities(currentPrinter, mCapabilitiesCallback);

                    } else {
                        PrintersUpdate update = new PrintersUpdate(PrintersUpdate.Type.PRINTER_STATUS_CHANGED, PrinterStatus.fromString(printerStatus));
                        mPrintersManager.sendUpdate(update);
                    }
                }
            }
        }
    }
}
