/*
 * Android service that finds printers on the local Wi-Fi network and reports them. onStartCommand
 * first requires Wi-Fi or Wi-Fi Direct, then runs full discovery, a single-printer lookup or a
 * stop request. Each request goes out as an intent through WPrintConnection with a Messenger for
 * the reply. Replies arrive on PrinterDiscoveryHandler, which turns each resolved device into a
 * status request; every status request is first registered in the static PrinterQueue. The queue,
 * the two handlers and their background looper are static, so all instances share them: onDestroy
 * quits the looper and onCreate rebuilds it. A connectivity receiver, live between onCreate and
 * onDestroy, empties the queue when the network drops.
 */
package com.hp.android.print.printer.discovery;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.hp.discovery.net.NetworkDevice;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.printer.AddedPrinterList;
import com.hp.android.print.printer.PrinterFoundListener;
import com.hp.android.print.printer.PrinterQueue;
import com.hp.android.print.printer.PrinterStatus;
import com.hp.android.print.printer.manager.PrinterEventHandler;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.LooperFactory;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.ObjectStorage;
import com.hp.android.print.utils.WifiUtils;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.local.wprint.WPrintConnection;
import com.hp.eprint.utils.InternetController;

/**
 * Service {@link Service} that receives intents for printer discovery and status.
 */
public class LocalDiscoveryService extends Service {

    public static final String HP_PREFIX = "HP ";
    /**
     * Taken from the application rather than the service, so static methods such as publishPrinter
     * can broadcast without a service instance.
     */
    private static final Context appContext;
    /**
     * One background looper shared by both handlers. onDestroy sets it to null, and that null is
     * how onCreate knows to rebuild the looper and the handlers bound to it.
     */
    private static Looper handlerLooper;
    private static final String SIMPLE_NAME = LocalDiscoveryService.class.getSimpleName();
    private static final String TAG = LocalDiscoveryService.class.getName();
    private static PrinterDiscoveryHandler discoveryHandler;
    private static PrinterEventHandler printerEventHandler;
    /**
     * Gatekeeper for status requests: sendGetStatusIntent sends a request only when addPrinter
     * returns true. The queue also receives the capability replies, removals and print errors.
     */
    private static final PrinterQueue printerQueue = new PrinterQueue();
    private static Handler mainHandler;
    private static StopPrinterDiscoveryHandler stopHandler;
    private static Messenger stopMessenger;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while an instance
     * exists.
     */
    private final ConnectivityChangedReceiver connectivityReceiver = new ConnectivityChangedReceiver();
    private final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    static {
        appContext = EprintApplication.getAppContext();
        // The looper must exist before the handlers are built, because both handler constructors
        // pass handlerLooper to super.
        handlerLooper = LooperFactory.createLooper("$" + SIMPLE_NAME);
        discoveryHandler = new PrinterDiscoveryHandler();
        stopHandler = new StopPrinterDiscoveryHandler();
        stopMessenger = new Messenger(stopHandler);
        printerEventHandler = PrinterEventHandler.getInstance();
        mainHandler = new Handler();
    }

    /**
     * Clears the queue first so printers seen in an earlier run can pass addPrinter and be queried
     * again. Saved printers are queued next, then network discovery starts, with its replies going
     * to discoveryHandler.
     */
    private void findAllPrinters() {
        Logger.info(TAG, "::findAllPrinters");
        printerQueue.removeAllPrinters();
        lookForSavedPrinters();
        callWPrintServiceDiscovery(discoveryHandler);
    }

    private void findSinglePrinter(Intent intent) {
        Logger.info(TAG, "::findSinglePrinter: " + DialogUtils.bundleToString(intent.getExtras()));
        String addr = intent.getStringExtra("com.hpeprint.intent.extra.PRINTER_ADDRESS");
        // The printer starts with only a resolved host and two empty strings; the status reply has
        // to supply the rest.
        LocalPrinter printer = new LocalPrinter(NetworkConnectivity.resolveHost(addr), "", "");
        String subCategory = intent.getExtras().getString("com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY", null);
        // Refresh is true, and SINGLE_PRINTER_FOUND is stored with the queued printer instead of
        // the usual PRINTER_FOUND.
        sendGetStatusIntent(printer, "com.hpeprint.intent.action.SINGLE_PRINTER_FOUND", true, subCategory, null);
    }

    /**
     * A RemoteException is only logged, so callers carry on as if the intent was sent; a printer
     * queued before the call stays in the queue.
     */
    private static void sendMessageToWPrint(Intent intent, Messenger replyTo) {
        Logger.info(TAG, "::sendMessageToWPrint:" + intent.getAction() + ", " + DialogUtils.bundleToString(intent.getExtras()));
        try {
            WPrintConnection.getInstance().sendIntent(intent, replyTo);
        } catch (RemoteException ex) {
            Logger.warning(TAG, "exception while connecting to wprint service: " + ex.getMessage(), ex);
        }
    }

    /**
     * Starts discovery
     */
    private static void callWPrintServiceDiscovery(PrinterDiscoveryHandler handler) {
        Logger.info(TAG, "::callWPrintServiceDiscovery");
        Intent intent = new Intent("org.ralvino.intent.ACTION_START_DEVICE_DISCOVERY");
        // Restricts discovery to the local discovery service only. Resolved devices come back to
        // the given handler as DEVICE_RESOLVED replies.
        intent.putExtra("discovery-services", new String[]{"discovery-service-local"});
        intent.putExtra("discovery-mode", true);
        Logger.info(TAG, "Local discovery requesting printer discovery");
        sendMessageToWPrint(intent, new Messenger(handler));
    }

    /**
     * PRINTER_FOUND is handed to PrinterEventHandler and not broadcast. Every other action is
     * broadcast, with the printer's bundle when a printer is given, or as the bare action when it
     * is null.
     */
    public static void publishPrinter(LocalPrinter printer, String action) {
        Logger.info(TAG, "::publishPrinter:" + 0);
        if (action.equals("org.ralvino.intent.action.PRINTER_FOUND")) {
            printerEventHandler.addPrinter(printer);
        } else {
            Intent intent = new Intent(action);
            if (action.equals("org.ralvino.intent.action.PRINTER_FOUND") || action.equals("com.hpeprint.intent.action.PRINTER_NOT_FOUND")) {
                // The LOCAL category lets receivers tell these results apart from
                // PplDiscoveryService's, which carry the PPL category.
                intent.addCategory("com.hpeprint.intent.category.LOCAL");
            }

            if (printer != null) {
                Logger.info(TAG, "Publishing " + printer.getModel() + "@" + printer.getUri() + " as " + printer.getStatus() + " with action " + action + " and traits " + printer.getCapabilities());
                printer.fetchInetAddress();
                intent.putExtras(printer.getIntentBundle());
            } else {
                Logger.info(TAG, "Publishing null printer with action " + action);
            }

            Logger.error(TAG, "---- PrinterDiscovery  Discovery broadcasting: " + action + ", " + DialogUtils.bundleToString(intent.getExtras()));
            // Sent on the shared application context, so the broadcast does not depend on the
            // service still running.
            appContext.sendBroadcast(intent);
        }
    }

    /**
     * Gets the status of a printer
     *
     * @param printer the printer to get the status
     * @param action  The action to perform with the status
     * @param refresh Whether cached data should be refreshed or not.
     * @param category (may be null) to be set for printer
     * @param listener (may be null) optional listener or functor to perform when found
     *
     */
    private static synchronized void sendGetStatusIntent(LocalPrinter printer, String action, boolean refresh, String category, PrinterFoundListener listener) {
        Logger.info(TAG, "::sendGetStatusIntent");
        // Set before queuing so the queued entry already carries the sub-category, which may be
        // null.
        printer.setSubCategory(category);
        // The method is synchronized on the class because it is called from onStartCommand and
        // from the discovery handler's thread, so the queue check and the send happen as one step.
        if (printerQueue.addPrinter(printer, listener, action)) {
            // The URI path serves as the printer address; an ACTION_RETURN_PRINT_ERROR reply later
            // removes the entry by this same path.
            String addr = printer.getUri().getPath();
            Bundle bundle = new Bundle();
            bundle.putBoolean("refresh-capabilities", refresh);
            bundle.putString("printer-address", addr);
            Intent intent = new Intent("org.ralvino.intent.ACTION_GET_PRINT_OPTIONS_AND_STATUS");
            intent.putExtras(bundle);
            Logger.info(TAG, "Local discovery requesting status for: " + printer.getModel() + "@" + printer.getAddress());
            // The status and capability reply lands in PrinterDiscoveryHandler and is passed to
            // printerQueue.updateCapabilities.
            sendMessageToWPrint(intent, new Messenger(discoveryHandler));
        }
    }

    /**
     * Discovery and saved-printer lookups always force a capability refresh and pass no
     * sub-category and no listener.
     */
    private static void sendGetStatusIntentFromDiscovery(LocalPrinter printer, String action) {
        Logger.info(TAG, "::sendGetStatusIntentFromDiscovery for " + printer.getModel() + "@" + printer.getAddress());
        sendGetStatusIntent(printer, action, true, null, null);
    }

    private void lookForSavedPrinters() {
        Logger.info(TAG, "::lookForSavedPrinters");
        // Returns null when nothing has been stored, in which case no saved printers are queried.
        AddedPrinterList printerList = ObjectStorage.load(AddedPrinterList.class);
        if (printerList != null) {
            for (LocalPrinter printer : printerList.getLocalPrinterList()) {
                // Saved printers start as OFFLINE and are flagged as manually added; only a status
                // reply can change what is reported for them.
                printer.setStatus(PrinterStatus.OFFLINE);
                printer.fetchInetAddress(printer.getUri().toString());
                printer.setManuallyAdded(true);
                sendGetStatusIntentFromDiscovery(printer, "org.ralvino.intent.action.PRINTER_FOUND");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "::onBind");
        // Returning null makes the service unbindable, so it is driven only through
        // onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "::onCreate");
        // The static initializer covers the first instance; this branch rebuilds the looper, both
        // handlers and stopMessenger after an onDestroy. printerEventHandler and mainHandler are
        // kept as they are.
        if (handlerLooper == null) {
            handlerLooper = LooperFactory.createLooper("$" + SIMPLE_NAME);
            discoveryHandler = new PrinterDiscoveryHandler();
            stopHandler = new StopPrinterDiscoveryHandler();
            stopMessenger = new Messenger(stopHandler);
        }
        WPrintConnection.getInstance();
        registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "::onDestroy");
        unregisterReceiver(connectivityReceiver);
        // Quits the shared static looper. A service instance recreated in the same process
        // creates a new looper and new handlers in onCreate.
        handlerLooper.quit();
        // Reset so that the next onCreate creates a fresh looper rather than reusing the one that
        // has quit.
        handlerLooper = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "::onStartCommand");
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (action == null) {
            Logger.error(TAG, "Local discovery started with no defined action");
        } else {
            Logger.info(TAG, "Local discovery started with action " + action + ", " + DialogUtils.bundleToString(intent.getExtras()));
            // The IP address and netmask are read only for logging; the Wi-Fi or Wi-Fi Direct
            // check alone decides whether the command runs.
            if (WifiUtils.isConnectedToWifi(this) || InternetController.getInstance().isWifiDirectConnected()) {
                int ipAddress = WifiUtils.getWifiIpAddress(EprintApplication.getAppContext());
                Logger.info(TAG, "Device WiFi IP address: " + NetworkConnectivity.intToAddress(ipAddress));
                int mask = WifiUtils.getDeviceWifiNetmask();
                Logger.info(TAG, "Device WiFi netmask: " + NetworkConnectivity.intToAddress(mask));

                switch (action) {
                    case "org.ralvino.intent.action.FIND_PRINTER":
                        findAllPrinters();
                        break;
                    case "com.hpeprint.intent.action.FIND_SINGLE_PRINTER":
                        findSinglePrinter(intent);
                        break;
                    case "com.hpeprint.intent.action.STOP_DISCOVERY":
                        requestStopDiscovery();
                        break;
                    default:
                        Logger.warning(TAG, "Invalid command: " + action);
                        break;
                }
            } else {
                Logger.info(TAG, "Local discovery not connected to WiFi");
                // Without Wi-Fi, every action, including STOP_DISCOVERY, gets a PRINTER_NOT_FOUND
                // broadcast with the LOCAL category and no printer extras.
                publishPrinter(null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND");
            }
        }
        // The system will not restart the service after killing it, but null intents are still
        // handled above.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info(TAG, "::onUnbind");
        return super.onUnbind(intent);
    }

    private void requestStopDiscovery() {
        Intent intent = new Intent("org.ralvino.intent.ACTION_STOP_DEVICE_DISCOVERY");
        Logger.info(TAG, "Local discovery requesting stop printer discovery");
        // The reply goes to StopPrinterDiscoveryHandler, which only logs it.
        sendMessageToWPrint(intent, stopMessenger);
    }

    /**
     * Runs on handlerLooper and receives every reply to discovery and status requests, keeping
     * printerQueue in step with what the print service reports: removed devices leave the queue,
     * resolved devices are queued for status, capability replies update entries, and print errors
     * drop the entry and broadcast PRINTER_NOT_FOUND.
     */
    private final static class PrinterDiscoveryHandler extends Handler {

        PrinterDiscoveryHandler() {
            super(handlerLooper);
            Logger.info(TAG, "::PrinterDiscoveryHandler::1");
        }

        private LocalPrinter toLocalPrinter(Intent intent) {
            // Returns null when the bundle does not yield a NetworkDevice, so callers must handle
            // a null printer.
            NetworkDevice dev = NetworkDevice.fromBundle(intent.<Bundle>getParcelableExtra("network-device"));
            return (dev == null)? null : new LocalPrinter(dev);
        }

        private boolean handlePrinterFound(LocalPrinter printer) {
            if (printer != null) {
                Logger.info(TAG, "Local discovery discovered a new printer: " + printer.getUri().getPath());
                sendGetStatusIntentFromDiscovery(printer, "org.ralvino.intent.action.PRINTER_FOUND");
                return true;
            }

            return false;
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "::PrinterDiscoveryHandler::handleMessage");
            if (msg != null && (msg.obj instanceof Intent)) {
                Intent intent = (Intent) msg.obj;
                // Set before reading the extras so the parcelled NetworkDevice data can be
                // unmarshalled with the right class loader.
                intent.setExtrasClassLoader(NetworkDevice.class.getClassLoader());
                Bundle bundle = intent.getExtras();
                String action = intent.getAction();
                if (action == null) {
                    Logger.warning(TAG, "Local discovery received empty action");
                } else {
                    String address;
                    switch (intent.getAction()) {
                        case "org.ralvino.intent.ACTION_RETURN_DEVICE_REMOVED":

                        {
                            LocalPrinter printer = toLocalPrinter(intent);
                            if (printer != null) {
                                // Only a device that could be decoded is removed; undecodable
                                // removal replies are dropped without a log.
                                printerQueue.removePrinter(printer);
                                Logger.info(TAG, "Local discovery have removed a printer: " + printer);
                            }
                            break;
                        }
                        case "org.ralvino.intent.ACTION_RETURN_DEVICE_RESOLVED":

                            // A null printer is ignored. Otherwise a status request is queued
                            // under the PRINTER_FOUND action.
                            handlePrinterFound(toLocalPrinter(intent));
                            break;

                        case "org.ralvino.intent.ACTION_RETURN_PRINT_ERROR":

                            // The path matches the one sendGetStatusIntent put in printer-address,
                            // so the failing printer's queue entry is found. The broadcast that
                            // follows carries no printer data.
                            address = bundle.getString("printer-address");
                            printerQueue.removePrinterByPath(address);
                            publishPrinter(null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND");
                            break;

                        case "org.ralvino.intent.ACTION_RETURN_ACTIVE_DISCOVERY_DONE":

                            Logger.info(TAG, "Local discovery has has switched to passive mode");
                            break;

                        case "org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES_STATUS":
                            Logger.info(TAG, "Unhandled wPrint capabilities message: " + intent.getAction());
                            // The whole reply bundle goes to the queue; this service does not read
                            // it itself.
                            printerQueue.updateCapabilities(bundle);
                            break;

                        case "org.ralvino.intent.ACTION_RETURN_STOP_DEVICE_DISCOVERY":

                            Logger.info(TAG, "Local discovery has finished");
                            break;

                        default:

                            Logger.info(TAG, "Unhandled wPrint message: " + intent.getAction());
                            break;
                    }
                }
            } else {
                Logger.warning(TAG, "Local discovery did not received an intent object");
            }
        }
    }

    /**
     * Receives only the reply to the stop request and logs it; it changes no queue or discovery
     * state.
     */
    private static class StopPrinterDiscoveryHandler extends Handler {

        StopPrinterDiscoveryHandler() {
            // Built on the same shared looper, so it needs handlerLooper to be non-null when
            // constructed.
            super(handlerLooper);
            Logger.info(TAG, "::StopPrinterDiscoveryHandler");
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "::StopPrinterDiscoveryHandler::handleMessage");
            if (msg != null && (msg.obj instanceof Intent)) {
                Intent res = (Intent) msg.obj;
                if (res.getAction() == null) {
                    Logger.warning(TAG, "Stop local discovery received empty action");
                } else {
                    Logger.info(TAG, "Stop local discovery has finished");
                }
            } else {
                Logger.warning(TAG, "Stop local discovery did not received an intent object");
            }
        }
    }

    /**
     * Monitors connectivity changes and clears the {@link PrinterQueue} when connectivity is lost.
     */
    private final class ConnectivityChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Defaults to false, so a connectivity broadcast without this extra leaves the queue
            // untouched.
            final boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            Logger.info(TAG, "::ConnectivityChangedReceiver::noConnectivity = " + noConnectivity);

            if (noConnectivity) {
                // No connection available: drop all queued printers.
                printerQueue.removeAllPrinters();
            }
        }
    }

    /**
     * Supplies this service class to ServiceReceiver.
     */
    public static class Receiver extends ServiceReceiver {
        @Override
        protected Class<? extends Service> getServiceClass() {
            return LocalDiscoveryService.class;
        }
    }
}
