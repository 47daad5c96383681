/*
 * Holds the application-wide current printer and publishes changes to observers as PrinterEvents.
 * setCurrentPrinter drives the main sequence: stop status monitoring for the old printer, store a
 * new CombinedPrinter built from the argument, start monitoring through PrinterMonitor, restart
 * the ink level query and broadcast PRINTER_CHANGED. As a ConnectivityMonitor observer, it drops
 * or picks a printer when networks go down or come up. A local reset broadcast clears the printer
 * and restarts the search. getInstance creates the single instance lazily and expects the main
 * thread.
 */
package com.hp.android.print.printer.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.WifiUtils;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.ledm.InkLevelListener;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.eprint.utils.ConnectivityMonitor;

public class PrintersManager extends EprintObservable implements EprintObserver, InkLevelListener {
    private static final String TAG = PrintersManager.class.getName();
    private final Context context = EprintApplication.getAppContext();
    private static PrintersManager instance = null;

    /**
     * Null or a CombinedPrinter built in setCurrentPrinter; it is assigned only in the constructor
     * and setCurrentPrinter.
     */
    private CombinedPrinter currentPrinter;
    /**
     * The last ink query started. It is cancelled before each new query so a late result cannot
     * land on a newer printer.
     */
    private InkLevelTask ledmTask;

    private PrintersManager() {
        currentPrinter = null;
        ledmTask = null;

        Logger.info(TAG, "::PrintersManager: " + EprintApplication.getBootstrapped());

        // Registered through LocalBroadcastManager, so only in-process local broadcasts of the
        // reset action reach it.
        BroadcastReceiver receiver = new AppDataResetReceiver();
        IntentFilter intentFilter = new IntentFilter("com.hpeprint.intent.action.RESET_PRINTER_DATA");

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        ConnectivityMonitor.getInstance().addObserver(this);
    }

    public static PrintersManager getInstance() {
        Logger.info(TAG, "::getInstance");

        // Off the main thread this only logs with a stack trace; it still returns the instance.
        if (!DialogUtils.isMainThread()) {
            Logger.error(TAG, "Not running on UI thread", new Exception());
        }

        if (instance == null) {
            instance = new PrintersManager();
        }
        return instance;
    }

    /**
     * Called from setCurrentPrinter before the field is replaced. hasValidPrinter therefore checks
     * the outgoing printer, which is the same object as the argument.
     */
    private void stopMonitoringPrinterStatus(CombinedPrinter printer) {
        Logger.info(TAG, "::stopMonitoringPrinterStatus");

        if (printer == null)
        {
            Logger.error(TAG, "Stop monitoring a null combinedPrinter ignored");
            return;
        }
        LocalPrinter localPrinter = printer.getLocalPrinter();

        if (!hasValidPrinter())
        {
            Logger.error(TAG, "Stop monitoring a null localPrinter ignored");
            return;
        }

        if (localPrinter == null)
        {
            Logger.info(TAG, "Stop monitoring ignored due to non local localPrinter");
            return;
        }

        String printerAddress = localPrinter.getNetName();
        String printerModel = localPrinter.getModel();

        // deferStopMonitoring saves the address only when there is no WiFi. The flush then sends
        // every saved stop, and monitorPrinter(false) clears the flag and sends a stop for this
        // address.
        PrinterMonitor.deferStopMonitoring(printerAddress);
        PrinterMonitor.flushPendingStopMonitoring();

        Logger.info(TAG, "Stop monitoring localPrinter: " + printerModel + "@" + printerAddress);
        PrinterMonitor.monitorPrinter(false, printerAddress);
    }

    /**
     * Pending stops are flushed first, so printers saved while offline are released before the new
     * start. A forced stop comes next, because monitorPrinter ignores a start while its flag is
     * set. Without WiFi or WiFi Direct nothing is sent.
     */
    private void startMonitoringPrinterStatus(CombinedPrinter printer) {
        Logger.info(TAG, "::startMonitoringPrinterStatus: " + printer);

        if (printer == null)
        {
            Logger.error(TAG, "Stop monitoring a null combinedPrinter ignored");
            return;
        }
        LocalPrinter localPrinter = printer.getLocalPrinter();

        if (localPrinter == null)
        {
            Logger.error(TAG, "Start monitoring a null localPrinter ignored");
            return;
        }

        if (WifiUtils.isConnectedToWifi(context) || WifiUtils.isWifiDirectEnabled(context)) {
            PrinterMonitor.flushPendingStopMonitoring();
            String printerAddress = localPrinter.getNetName();
            String printerModel = localPrinter.getModel();

            Logger.info(TAG, "Force stop prior start monitoring localPrinter: " + printerModel + "@" + printerAddress);
            PrinterMonitor.monitorPrinter(false, printerAddress);
            Logger.info(TAG, "Start monitoring localPrinter: " + printerModel + "@" + printerAddress);
            PrinterMonitor.monitorPrinter(true, printerAddress);
        } else {
            Logger.error(TAG, "Start monitoring ignored due to non local localPrinter");
        }
    }

    @Override
    public void onInkLevel(final InkLevel inkLevel) {
        if (PrinterUtils.isValidPrinter(currentPrinter)) {
            Logger.info(TAG, "::onComplete: " + currentPrinter + ", " + inkLevel.toString());
            currentPrinter.setInkLevel(inkLevel);
        }
    }

    @Override
    public void sendUpdate(PrinterEvent printerEvent) {
        Logger.info(TAG, "::sendUpdate:" + printerEvent);

        if (ActivityTracker.hasNoActivities()) {
            Logger.info(TAG, "Ignoring update due to application closed");
        }
        else {
            setChanged();
            notifyObservers((Object) printerEvent);
        }
    }

    @Override
    public void update(EprintObservable observable, Object data)
    {
        Logger.info(TAG, "::update");

        if (observable instanceof ConnectivityMonitor)
        {
            ConnectivityMonitor.ConnectionUpdate connectionUpdate = (ConnectivityMonitor.ConnectionUpdate)data;
            boolean isWirelessSupported = WifiUtils.isWirelessDirect(context);
            ConnectivityMonitor.ConnectionType type = connectionUpdate.connectionType;
            Logger.info(TAG, "New connectivity update: " + type + " is " + (connectionUpdate.connected ? "On" : "Off"));

            if (!connectionUpdate.connected)
            {
                if (shouldReselectPrinter(getCurrentPrinter(), connectionUpdate))
                {
                    setCurrentPrinter(null);
                    // Losing WiFi Direct starts a printer search through PrinterManager without
                    // clearing the discovery cache; any other loss clears the cache first.
                    if (connectionUpdate.connectionType == ConnectivityMonitor.ConnectionType.WiFiDirect)
                    {
                        PrinterManager printerManager = PrinterManager.getInstance();
                        printerManager.searchForPrinters(false);
                    } else
                    {
                        clearCacheAndFindSuggested();
                    }
                }
            }
            else {
                if (connectionUpdate.connectionType == ConnectivityMonitor.ConnectionType.WiFiDirect) {
                    if (isWirelessSupported) {
                        Logger.info(TAG, "Disconnecting WiFi Direct since it cannot co-exist with Wireless Direct");
                        EprintApplication.getWifiDirectManager().stopConnection();
                    }
                } else {
                    if (isWirelessSupported) {
                        Logger.info(TAG, "Searching for Wireless Direct printer");
                        // The printer found at the fixed Wireless Direct address becomes current.
                        // It still has to pass isPrinterReady in setCurrentPrinter.
                        DiscoveryManager.getInstance().findLocalPrinter(WifiUtils.WIFI_DIRECT_IP, false, new PrinterFoundListener() {
                            @Override
                            public void onPrinterFound(CombinedPrinter combinedPrinter) {
                                instance.setCurrentPrinter(combinedPrinter);
                            }
                        });
                    } else {
                        Logger.info(TAG, "Searching for preferable printer");
                        clearCacheAndFindSuggested();
                    }
                }
            }
        }
    }

    /**
     * A null argument is always accepted and clears the printer. A non-null printer must pass
     * isPrinterReady, or the method returns false and nothing changes. On success it returns true
     * and stores a new CombinedPrinter built from the argument, not the caller's object.
     */
    public boolean setCurrentPrinter(CombinedPrinter combinedPrinter) {
        Logger.info(TAG, "::setCurrentPrinter: " + combinedPrinter);

        boolean success = false;
        CombinedPrinter potentialPrinter = combinedPrinter;

        if ((potentialPrinter != null) && !PrinterUtils.isPrinterReady(potentialPrinter))
        {
            Logger.info(TAG, "Ignoring unacceptable current printer");
        }
        else
        {
            if (potentialPrinter != null) {
                potentialPrinter = new CombinedPrinter(combinedPrinter);
            }

            // Must run before the field is replaced, because the stop path checks the stored
            // printer through hasValidPrinter.
            stopMonitoringPrinterStatus(currentPrinter);

            Logger.info(TAG, "Setting new current printer");
            success = true;
            currentPrinter = potentialPrinter;

            startMonitoringPrinterStatus(currentPrinter);

            // Cancels the running ink level query and restarts it for the new printer, or only
            // logs when it is not a valid local printer.
            retrieveLedmInformation();

            // The payload is the stored copy, or null when the printer was cleared.
            sendUpdate(new PrinterEvent(PrinterEvent.EventType.PRINTER_CHANGED, currentPrinter));
        }

        return success;
    }

    // On a disconnection, true when the lost connection type matches every print path of the printer
    public boolean shouldReselectPrinter(CombinedPrinter currentPrinter, ConnectivityMonitor.ConnectionUpdate connectionUpdate)
    {
        boolean reselect = false;

        if (!connectionUpdate.connected)
        {
            ConnectivityMonitor.ConnectionType type = connectionUpdate.connectionType;

            // Each flag stays true unless the printer has that path and the lost connection type
            // does not match it.
            boolean LocalPrintAvailable = true, BLEAvailable = true, WNAvailable = true, PPLAvailable = true;

            if (currentPrinter != null)
            {
                LocalPrinter localPrinter = currentPrinter.getLocalPrinter();
                CloudPrinter cloudPrinter = currentPrinter.getCloudPrinter();
                Service pplPrinter = currentPrinter.getPPLPrinter();

                if (localPrinter != null)
                {
                    if (WifiUtils.isDirectPrinter(currentPrinter))
                    {
                        BLEAvailable = type == ConnectivityMonitor.ConnectionType.WiFiDirect;
                    }
                    else
                    {
                        LocalPrintAvailable = type == ConnectivityMonitor.ConnectionType.Wifi;
                    }
                }

                if (cloudPrinter != null)
                {
                    WNAvailable = type == ConnectivityMonitor.ConnectionType.Wifi;
                }

                if (pplPrinter != null)
                {
                    PPLAvailable = type == ConnectivityMonitor.ConnectionType.Wifi;
                }
            }

            // Example: a printer with a non-direct local path and a cloud path. Losing Wifi leaves
            // both flags true, so the result is true. Losing WiFiDirect sets LocalPrintAvailable
            // false, so the result is false. A null printer always gives true, and a connected
            // update always gives false.
            reselect = LocalPrintAvailable && BLEAvailable && WNAvailable && PPLAvailable;
        }

        return reselect;
    }

    public void clearCacheAndFindSuggested()
    {
        Logger.info(TAG, "::clearCacheAndFindSuggested");

        DiscoveryManager discoveryManager = DiscoveryManager.getInstance();

        // The cache is cleared and discovery stopped only when something is cached or running; the
        // search below starts in every case.
        if (discoveryManager.getPrinterList().getCount() > 0 || discoveryManager.isDiscoveryRunning())
        {
            Logger.info(TAG, "cleaning cache and stopping discovery");
            discoveryManager.getPrinterList().clear();
            discoveryManager.stopDiscovery();
        }

        Logger.info(TAG, "starting the suggestion process");
        PrinterManager.getInstance().startSearch();
    }

    public CombinedPrinter getCurrentPrinter()
    {
        Logger.info(TAG, "::getCurrentPrinter: " + currentPrinter);
        return currentPrinter;
    }

    public void retrieveLedmInformation() {
        // Cancelling the previous task keeps a late result for an older printer from landing on
        // the new one, whether or not the new one is queried.
        if (null != ledmTask) {
            ledmTask.cancel(true);
        }
        // Only a valid printer on the LOCAL print path is queried, using its net name as the
        // address. The result comes back through onInkLevel.
        if (PrinterUtils.isValidPrinter(currentPrinter) && IntentUtils.usesPrintPath(currentPrinter, PrintCategory.LOCAL))
        {
            ledmTask = new InkLevelTask();
            ledmTask.setCallback(this);

            String localIP = currentPrinter.getNetName();

            ledmTask.execute(new String[]{localIP});
        }
        else
        {
            Logger.info(TAG, "Ignoring LEDM information retrieval");
        }
    }

    public boolean hasValidPrinter()
    {
        return PrinterUtils.isValidPrinter(currentPrinter);
    }

    /**
     * On RESET_PRINTER_DATA, clearing the printer stops its monitoring and sends PRINTER_CHANGED
     * with a null payload. After that a new printer search starts.
     */
    private final class AppDataResetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "::AppDataResetReceiver:onReceive "
                    + DialogUtils.bundleToString(intent.getExtras()));

            setCurrentPrinter(null);
            PrinterManager.getInstance().startSearch();
        }
    }
}
