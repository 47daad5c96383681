/*
 * Asks the wPrint service to start or stop watching one printer's status, and turns its replies
 * into status changes on the manager's current printer. All state is static and shared. A single
 * flag allows one started printer at a time, and a list holds stop requests saved while there is
 * no WiFi. Every request carries the same reply messenger, so replies reach MonitorHandler. The
 * handler checks each reply against the current local printer, updates its status, notifies
 * observers through PrintersManager, and restarts monitoring when wPrint reports a different
 * printer. Requests are sent only after the application is bootstrapped.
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
import com.hp.android.print.job.PrintIntents;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.PrinterStatusMonitorService;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.WifiUtils;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.local.wprint.WPrintConnection;

import org.soltazo.PrinterBundleMapper;

import java.util.ArrayList;

public class PrinterMonitor {
    private static final String TAG = PrinterMonitor.class.getName();
    // A single handler receives all wPrint replies
    private static final MonitorHandler messageHandler = new MonitorHandler();
    /**
     * Wraps messageHandler. It is put into every monitor intent as REPLY_TO and also passed to
     * sendIntent, so each wPrint reply is delivered to handleMessage.
     */
    private static final Messenger replyMessenger = new Messenger(messageHandler);
    /**
     * True between an accepted start and the next accepted stop in monitorPrinter. It records no
     * address, so it only says that some printer is being watched.
     */
    private static boolean monitoring = false;
    /**
     * Read once, when the class is first used.
     */
    private static Context context = EprintApplication.getAppContext();
    /**
     * Addresses whose stop request was saved while neither WiFi nor WiFi Direct was up.
     * deferStopMonitoring keeps it free of duplicates, and flushPendingStopMonitoring empties it.
     */
    private static ArrayList<String> pendingStopPrinters = new ArrayList<String>();
    /**
     * Fetched during static initialization. PrintersManager.getInstance logs an error when it is
     * not on the main thread, so the first use of this class should happen there.
     */
    private static PrintersManager printersManager = PrintersManager.getInstance();

    /**
     * Created with the no-argument Handler constructor in a static initializer, so it runs on the
     * Looper of the thread that first loads this class.
     */
    private static class MonitorHandler extends Handler {
        /**
         * Used only after a printer that was offline and had no capabilities comes back. The
         * looked-up printer is applied only if the current printer still has an equal local
         * printer; otherwise the current printer changed while the lookup ran, and the result is
         * dropped.
         */
        PrinterFoundListener capabilitiesCallback = new PrinterFoundListener() {

            @Override
            public void onPrinterFound(CombinedPrinter combinedPrinter) {
                Logger.info(TAG, "::CapabilitiesCallbackHandler:onResult: " + combinedPrinter);
                CombinedPrinter currentPrinter = printersManager.getCurrentPrinter();
                if (currentPrinter != null) {
                    LocalPrinter currentLocalPrinter = currentPrinter.getLocalPrinter();
                    if ((currentLocalPrinter != null) &&
                            (currentLocalPrinter.equals(combinedPrinter.getLocalPrinter()))) {
                        // We update the current printer and update the current printer observers
                        currentPrinter.setLocalPrinter(combinedPrinter.getLocalPrinter());
                        // Going through setCurrentPrinter, rather than only mutating the printer,
                        // stops and restarts monitoring, restarts the ink query and sends
                        // PRINTER_CHANGED. That event replaces the PRINTER_STATUS_CHANGED the
                        // handler skipped. setCurrentPrinter can still reject the printer if
                        // isPrinterReady fails.
                        printersManager.setCurrentPrinter(currentPrinter);
                    } else {
                        Logger.warning(TAG, "Printer has changed");
                    }
                }
            }
        };

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Logger.info(TAG, "::PrinterMonitorHandler:handleMessage: " + message);

            String wPrintAddress;
            String wPrintModel;
            PrinterStatus wPrintStatus;
            // Every reply is judged against the current printer, so without a local printer there
            // is nothing to compare it with.
            CombinedPrinter printer = printersManager.getCurrentPrinter();

            if (printer == null || printer.getLocalPrinter() == null) {
                Logger.warning(TAG, "Unexpected null printer");
                return;
            }

            // Captured before the status is changed, so notifyPrintPathChange can tell whether the
            // new status moved the printer to another print path.
            PrintCategory oldPrintPath = printer.getPrintPath();
            LocalPrinter localPrinter = printer.getLocalPrinter();

            if ((message != null) && (message.obj != null) && (message.obj instanceof Intent)) {
                // Stricter than the null checks above: the printer also needs a model and, unless
                // it uses the PPL path, a net name.
                if (!PrintersManager.getInstance().hasValidPrinter()) {
                    Logger.error(TAG,
                            "Ignoring wPrint printer monitoring message because printer is null");
                    return;
                }

                Intent printerStatusIntent = (Intent) message.obj;
                Bundle printerInformation = printerStatusIntent.getExtras();

                // An error reply is only logged. The printer's status and the monitoring state are
                // left unchanged.
                if (printerStatusIntent.getAction().equals(
                        "org.ralvino.intent.ACTION_RETURN_PRINT_ERROR")) {
                    // Missing extras give an empty error text instead of a null lookup.
                    String error = printerInformation == null ? "" : printerInformation
                            .getString("print-error");
                    Logger.warning(TAG, "wPrint printer monitoring message error [" + error + "]");
                } else {
                    Logger.info(TAG, "Printer status bundle: " +
                            DialogUtils.bundleToString(printerInformation));

                    wPrintModel = localPrinter.getModel();
                    wPrintAddress = localPrinter.getUri().toString();
                    wPrintStatus = localPrinter.getStatus();

                    // The model, address and status wPrint reports; each may be null and is
                    // checked below.
                    String bundleModel = PrinterBundleMapper.getPrinterMakeModel(printerInformation);
                    String bundleAddress = PrinterBundleMapper.getPrinterAddress(printerInformation);
                    PrinterStatus bundleStatus = PrintIntents.parsePrinterStatus(printerInformation);

                    // Tolerates a model that differs only by a leading "HP ". Example: local "HP
                    // Model X" and reply "Model X". The first test matches, and the local name
                    // starts with "HP ", so bundleModel becomes "HP Model X" and the mismatch test
                    // below passes.
                    if ((bundleModel != null) && (wPrintModel
                            .equalsIgnoreCase("HP " + bundleModel) || bundleModel
                            .equalsIgnoreCase("HP " + wPrintModel))) {
                        Logger.error(TAG,
                                "Working around wPrint printer-make-model mismatch: " + wPrintModel
                                        + " != " + bundleModel);

                        if (wPrintModel.startsWith("HP ")) {
                            bundleModel = wPrintModel;
                        } else {
                            wPrintModel = bundleModel;
                        }
                    }

                    // Without an address the reply cannot be matched to the current printer, so it
                    // is dropped before any status is touched.
                    if (bundleAddress == null) {
                        Logger.error(TAG,
                                "Ignoring wPrint printer monitoring message because IP is null");
                        return;
                    }

                    // A null status is only logged. Because of the else-if chain, none of the
                    // branches below run for this reply.
                    if (bundleStatus == null) {
                        Logger.error(TAG,
                                "Ignoring wPrint printer monitoring message because status is null");
                    } else if (((bundleModel != null)
                            && !wPrintModel.equalsIgnoreCase(bundleModel))
                            || !wPrintAddress.equalsIgnoreCase(bundleAddress)) {
                        Logger.error(TAG,
                                "Working around wPrint monitoring a different printer: "
                                        + wPrintModel + "@" + wPrintAddress + " != " + bundleModel
                                        + "@" + bundleAddress);
                        // The current printer is marked OFFLINE because its real status is unknown
                        // while wPrint watches something else.
                        localPrinter.setStatus(PrinterStatus.OFFLINE);
                        printersManager.sendUpdate(new PrinterEvent(
                                PrinterEvent.EventType.PRINTER_STATUS_CHANGED, PrinterStatus.OFFLINE));
                        notifyPrintPathChange(printer, oldPrintPath);

                        // Stops watching both addresses, then starts again on the current
                        // printer's. These calls bypass monitorPrinter, so the monitoring flag
                        // stays set.
                        sendMonitorIntent(false, wPrintAddress);
                        sendMonitorIntent(false, bundleAddress);
                        sendMonitorIntent(true, wPrintAddress);
                    } else if (bundleStatus == wPrintStatus) {
                        Logger.info(TAG,
                                "Ignoring wPrint printer monitoring message because status hasn't changed");
                    } else {
                        Logger.info(TAG, "Status changed: " + wPrintModel + "@" + wPrintAddress
                                + " from " + wPrintStatus + " to " + bundleStatus);

                        localPrinter.setStatus(bundleStatus);

                        // Statuses are compared by their string form. Coming ONLINE re-queries ink
                        // levels for the current printer.
                        if (bundleStatus.toString().equals(PrinterStatus.ONLINE.toString())) {
                            printersManager.retrieveLedmInformation();
                        }

                        // Fetch capabilities for a formerly offline printer that has none yet
                        if ((wPrintStatus == PrinterStatus.OFFLINE)
                                && (localPrinter.getCapabilities() == null)) {
                            // The lookup result arrives in capabilitiesCallback, which applies it
                            // through setCurrentPrinter. No PRINTER_STATUS_CHANGED is sent on this
                            // path.
                            DiscoveryManager.getInstance().findLocalPrinter(localPrinter.getUri().toString(), false, capabilitiesCallback);
                        } else {
                            PrinterEvent event = new PrinterEvent(
                                    PrinterEvent.EventType.PRINTER_STATUS_CHANGED, bundleStatus);
                            printersManager.sendUpdate(event);
                            // Runs after the status change, because the print path can depend on
                            // the new status.
                            notifyPrintPathChange(printer, oldPrintPath);
                        }
                    }
                }
            } else {
                Logger.error(TAG, "Ignoring invalid wPrint printer monitoring message");
            }
        }
    };

    /**
     * Sends a stop for every saved address directly through sendMonitorIntent, so the monitoring
     * flag is not touched. Stops are sent even if WiFi is still down, and the list is cleared
     * whether or not each send succeeded.
     */
    public static void flushPendingStopMonitoring() {
        Logger.info(TAG, "::flushPendingStopMonitoringPrinterStatus");

        // Stop monitoring the saved addresses
        if (!pendingStopPrinters.isEmpty()) {
            Logger.info(TAG, "Stop monitoring saved due to lack of WiFi connection");
            for (String printerAddress : pendingStopPrinters) {
                sendMonitorIntent(false, printerAddress);
            }
            pendingStopPrinters.clear();
        }
    }

    /**
     * Only saves the address when neither WiFi nor WiFi Direct is connected. With a connection it
     * does nothing, and the caller still has to stop monitoring itself.
     */
    public static void deferStopMonitoring(final String printerAddress) {
        // Without a WiFi connection the stop request is saved
        // so it is flushed later.
        if (!WifiUtils.isConnectedToWifi(context)
                && !WifiUtils.isWifiDirectEnabled(context)) {
            Logger.info(TAG, "Stop monitoring saved due to lack of WiFi connection");
            if (!pendingStopPrinters.contains(printerAddress)) {
                pendingStopPrinters.add(printerAddress);
            }
        }
    }

    /**
     * Keeps at most one started printer through the monitoring flag. Example: start(A) sets the
     * flag and sends. A following start(B) is ignored. stop(B) then clears the flag and sends a
     * stop for B, because the address is never checked. Callers that switch printers must
     * therefore stop before they start.
     */
    public static void monitorPrinter(final boolean startMonitoring, final String printerAddress) {
        Logger.info(TAG, "::monitorPrinter " + startMonitoring + ", " + printerAddress);

        if (startMonitoring) {
            if (monitoring) {
                Logger.info(TAG,
                        "Start monitoring ignored because a printer is already being monitored");
                return;
            }
            monitoring = true;
            Logger.info(TAG, "Start monitoring printer IP: " + printerAddress);
        } else {
            if (!monitoring) {
                Logger.info(TAG,
                        "Stop monitoring ignored because no printer is being monitored");
                return;
            }
            monitoring = false;
            Logger.info(TAG, "Stop monitoring printer IP: " + printerAddress);
        }

        // The flag has already changed at this point, even though sendMonitorIntent may still send
        // nothing before bootstrap.
        sendMonitorIntent(startMonitoring, printerAddress);
    }

    /**
     * Only two transitions send an event. CLOUD to LOCAL sends CLOUD_PRINT_PATH_CHANGED, and LOCAL
     * to CLOUD sends LOCAL_PRINT_PATH_CHANGED. Each carries a PrintPathPair of the old and new
     * paths; an unchanged path or any other pair sends nothing.
     */
    private static void notifyPrintPathChange(CombinedPrinter printer, final PrintCategory oldPrintPath) {
        PrintCategory newPrintPath = printer.getPrintPath();
        if ((oldPrintPath == PrintCategory.CLOUD) && (newPrintPath == PrintCategory.LOCAL)) {
            printersManager.sendUpdate(new PrinterEvent(PrinterEvent.EventType.CLOUD_PRINT_PATH_CHANGED,
                    new PrintPathPair(oldPrintPath, printer.getPrintPath())));
        }

        if ((newPrintPath == PrintCategory.CLOUD) && (oldPrintPath == PrintCategory.LOCAL)) {
            printersManager.sendUpdate(new PrinterEvent(PrinterEvent.EventType.LOCAL_PRINT_PATH_CHANGED,
                    new PrintPathPair(oldPrintPath, printer.getPrintPath())));
        }
    }

    /**
     * Nothing is sent, only logged, while getBootstrapped() is false.
     */
    private static void sendMonitorIntent(final boolean startWPrintMonitoring, final String wPrintAddress) {
        if (!EprintApplication.getBootstrapped()) {
            Logger.info(TAG,
                    "::wPrintPrinterMonitoring: Not on main application thread");
        } else {
            Logger.info(TAG, "::wPrintPrinterMonitoring: " + startWPrintMonitoring + ", "
                    + wPrintAddress);
            Intent monitorPrinterStatusIntent = new Intent();
            if (startWPrintMonitoring) {
                monitorPrinterStatusIntent
                        .setAction("org.ralvino.intent.ACTION_START_MONITORING_PRINTER_STATUS");
            } else {
                monitorPrinterStatusIntent
                        .setAction("org.ralvino.intent.ACTION_STOP_MONITORING_PRINTER_STATUS");
            }
            // The address and reply messenger travel as extras, and the same messenger is also
            // given to sendIntent.
            monitorPrinterStatusIntent.putExtra("printer-address",
                    wPrintAddress);
            monitorPrinterStatusIntent.putExtra("org.ralvino.intent.extra.REPLY_TO", replyMessenger);
            monitorPrinterStatusIntent.setClass(context,
                    PrinterStatusMonitorService.class);
            // A RemoteException is logged and swallowed. There is no retry, and the monitoring
            // flag is not restored.
            try {
                WPrintConnection.getInstance().sendIntent(monitorPrinterStatusIntent,
                        replyMessenger);
            } catch (RemoteException remoteException) {
                Logger.warning(TAG, "Problem when sending intent to wPrint", remoteException);
            }
        }
    }
}
