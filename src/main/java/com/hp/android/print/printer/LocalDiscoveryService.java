package com.hp.android.print.printer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.job.WPrintUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.NetworkUtils;
import com.hp.android.print.utils.StorageManager;
import com.hp.android.print.utils.ThreadUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.WifiUtils;
import com.hp.eprint.local.data.printer.LocalPrinter;
import com.hp.eprint.local.data.printer.LocalPrinterList;
import com.hp.eprint.local.operation.wprint.WPrintConnection;
import com.hp.eprint.utils.InternetController;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ralvino.PrintAPIsMap;

/**
 * Class LocalDiscoveryService
 *
 * Main wPrint discovery parent class that starts a service, receives local discovery/query intents, and calls wPrint.
 *
 * See onStartCommand method regarding the valid intent actions.
 *
 */
public class LocalDiscoveryService extends Service {

    private final static String      TAG = LocalDiscoveryService.class.getName();
    private final static String      NAME = LocalDiscoveryService.class.getSimpleName();
    private final static Context     sContext   = EprintApplication.getAppContext();
    /**
     * One shared looper serves every handler below, so all replies from wPrint are processed one
     * at a time on this thread. Because the handlers are static, they outlive any one service
     * instance.
     */
    private final static Looper      looper = ThreadUtils.getLooper("$" + NAME);
    private static int wifiIP;
    private static int wifiNetmask;
    private final ConnectivityChangedReceiver mConnectivityChangedReceiver = new ConnectivityChangedReceiver();
    private final IntentFilter mConnectivityChangedFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private static PrinterDiscoveryHandler findAllPrintersDiscoveryHandler = new PrinterDiscoveryHandler();
    /**
     * Looks only for printers whose status is ONLINE, and publishes the result with the
     * suggested-printer action.
     */
    private static PrinterDiscoveryHandler findSuggestedPrinterDiscoveryHandler = new PrinterDiscoveryHandler(new FindPrinterArgs(PrinterStatus.ONLINE.toString(), LocalPrinter.CompareField.STATUS, "com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND"), true);
    private static StopPrinterDiscoveryHandler stopPrinterDiscoveryHandler = new StopPrinterDiscoveryHandler();
    private static Messenger stopPrinterDiscoveryMessenger = new Messenger(stopPrinterDiscoveryHandler);
    public static final String HP_PREFIX = "HP ";

    /**
     * Receiver object extending broadcast receiver that starts/stops service based on explicit intent call.
     */
    public static class Receiver extends ServiceReceiver {

        @Override
        protected Class<? extends Service> getServiceClass() {
            return LocalDiscoveryService.class;
        }

    }

    /**
     * Method called when the service obtains an intent. The intent action selects the operation.
     *
     * @param intent               The initiating intent
     * @param flags                Additional data about the start request
     * @param startId              The start request identification
     *
     * @return flags               The flags representing what the service can recover in case it is killed
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "::onStartCommand");

        final String action = intent.getAction();

        if (action == null) {
            Log.w(TAG, "Local discovery started with no defined action");
            return START_NOT_STICKY;
        }

        Log.d(TAG, "Local discovery started with action " + action + ", " + UiUtils.bundleToString(intent.getExtras()));

        // Wi-Fi Direct counts as connected too. Without either kind of connection, callers receive
        // PRINTER_NOT_FOUND immediately instead of waiting for a search.
        if (!WifiUtils.isConnectedToWifi(this) && !InternetController.getInstance().isWifiDirectConnected()) {
            Log.d(TAG, "Local discovery not connected to WiFi");

            // tell the caller that we could not reach a printer
            publishPrinter(null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND");
        } else {

            // Stored in static fields for every action, including stop, before the action is
            // examined.
            wifiIP = WifiUtils.getWifiIpAddress(EprintApplication.getAppContext());
            Log.d(TAG, "Device WiFi IP address: " + NetworkUtils.convertIpToInetAddress(wifiIP));
            wifiNetmask = WifiUtils.getDeviceWifiNetmask();
            Log.d(TAG, "Device WiFi netmask: " + NetworkUtils.convertIpToInetAddress(wifiNetmask));
            if (action.equals("com.hpeprint.intent.action.FIND_SUGGESTED_PRINTER")) {
                findSuggestedPrinter();
            } else if (action.equals("org.ralvino.intent.action.FIND_PRINTER")) {
                findAllPrinters();
            } else if (action.equals("com.hpeprint.intent.action.FIND_SINGLE_PRINTER")) {
                findSinglePrinter(intent);
            } else if (action.equals("com.hpeprint.intent.action.STOP_FIND_PRINTER")) {
                stopDiscovery();
            } else {
                Log.e(TAG, "Invalid command: " + action);
            }
        }
        return START_NOT_STICKY;
    }


    /**
     * Start a local search for all printers.
     */
    private void findAllPrinters() {
        Log.d(TAG, "::findAllPrinters");
        // The handler is reset before each search, so a printer that was reported before is
        // queried again.
        findAllPrintersDiscoveryHandler.clear();
        if (!lookForSavedPrinters(findAllPrintersDiscoveryHandler)) {
            callWPrintServiceDiscovery(findAllPrintersDiscoveryHandler);
        }
    }

    /**
     * Start a local search for an online printer to suggest.
     */
    private void findSuggestedPrinter() {
        Log.d(TAG, "::findSuggestedPrinter");
        findSuggestedPrinterDiscoveryHandler.clear();
        if (!lookForSavedPrinters(findSuggestedPrinterDiscoveryHandler)) {
            callWPrintServiceDiscovery(findSuggestedPrinterDiscoveryHandler);
        }
    }

    /**
     * Query the status of a single printer given by its address.
     */
    private void findSinglePrinter(final Intent intent) {
        Log.d(TAG, "::findSinglePrinter: " + UiUtils.bundleToString(intent.getExtras()));
        final String ip = intent.getStringExtra("com.hpeprint.intent.extra.PRINTER_ADDRESS");

        // The address comes straight from the extra. The model and hostname are empty, so the
        // model is taken from wPrint's reply (the override flag is true).
        final LocalPrinter localPrinter = new LocalPrinter(NetworkUtils.convertIpToInetAddress(ip), "", "");
        String subCategory = null;
        // Assumes the intent has extras; an intent with no extras throws here.
        if (intent.getExtras().containsKey("com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY")) {
            subCategory = intent.getExtras().getString("com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY", null);
        }
        sendGetStatusIntent(localPrinter, "com.hpeprint.intent.action.SINGLE_PRINTER_FOUND", true, true, true, subCategory, null);
    }

    /**
     * Send an intent to wPrint to request the printer's status from a found printer
     *
     * @param localPrinter        The printer object of which we are to find out the status. This printer contains an address and possibly a hostname
     * @param action              The action we are to deal with
     * @param publish             A boolean signaling whether we are to publish the intent or not
     */
    private static void sendGetStatusIntentFromDiscovery(final LocalPrinter localPrinter, final String action, final boolean publish) {
        Log.d(TAG, "::sendGetStatusIntentFromDiscovery for " + localPrinter.getModel() + "@" + localPrinter.getAddress());

        sendGetStatusIntent(localPrinter, action, publish, true, true, null, null);
    }

    /**
     * Send an intent to wPrint to request the printer's status from a found printer
     *
     * @param localPrinter     The printer object of which we are to find out the status. This printer contains an address and possibly a hostname
     * @param action           The action we are to deal with
     * @param publish          A boolean signaling whether we are to publish the intent or not
     * @param callback         Callback to be triggered
     */
    private static void sendGetStatusIntentFromDiscovery(final LocalPrinter localPrinter, final String action, final boolean publish, final LocalCallback callback) {
        Log.d(TAG, "::sendGetStatusIntentFromDiscovery for " + localPrinter.getModel() + "@" + localPrinter.getAddress() + " with callback[" + callback + "]");

        sendGetStatusIntent(localPrinter, action, publish, true, true, null, callback);
    }

    /**
     * Send an intent to wPrint to request the printer's status.
     *
     * @param localPrinter        The printer object of which we are to find out the status. This printer contains an address and possibly a hostname
     * @param action              The action we are to deal with
     * @param publish             A boolean signaling whether we are to publish the intent or not
     * @param overrideModel       A boolean signaling whether we need to override the model of a printer returned by wPrint.
     * @param freshCapabilities   A boolean signaling whether wPrint is to refresh the printer capabilities.
     * @param subCategory         Sub category information passed by the caller.
     * @param callback            Callback object
     *
     */
    private static void sendGetStatusIntent(final LocalPrinter localPrinter,
          final String action,
          final boolean publish,
          final boolean overrideModel,
          final boolean freshCapabilities,
          final String subCategory,
          final LocalCallback callback
    ) {
        Log.d(TAG, "::sendGetStatusIntent");

        if (localPrinter == null) {
            if (!publish) {
                Log.e(TAG, "Ignoring unpublishable null printer");
            } else {
                // tell the caller that we could not reach a printer
                publishPrinter(null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND");
            }
        } else {
            final PrinterStatusHandler statusHandler = new PrinterStatusHandler(localPrinter, action, publish, overrideModel, freshCapabilities, subCategory, callback);
            // wPrint is addressed by the URI path, not by the InetAddress.
            final String printerAddress = localPrinter.getUri().getPath();
            final Intent intent = new Intent("org.ralvino.intent.ACTION_GET_PRINT_OPTIONS_AND_STATUS");
            intent.putExtra("refresh-capabilities", freshCapabilities);
            intent.putExtra("printer-address", printerAddress);
            Log.d(TAG, "Local discovery requesting status for: " + localPrinter.getModel() +
                        "@" + localPrinter.getAddress());
            sendMessageToWPrint(intent, new Messenger(statusHandler));
        }
    }


    /**
     * Publish the result of the detection.
     *
     * @param printer        Bundle containing the printer
     * @param action         Intent returned to the user
     */
    private static void publishPrinter(Bundle printer, final String action) {
        Log.d(TAG, "::publishPrinter:0");
        publishPrinter(printer, action, false);
    }

    /**
     * Publish the result of the detection.
     *
     * @param printer        Bundle containing the printer
     * @param action         Intent returned to the user
     * @param restore        Whether the printer has been manually added
     */
    private static void publishPrinter(Bundle printer, final String action, boolean restore) {
        Log.d(TAG, "::publishPrinter:1");

        // Intent for user broadcasting
        LocalPrinter localPrinter = null;
        final Intent localIntent = new Intent(action);

        // Add additional local category
        if (action.equals("org.ralvino.intent.action.PRINTER_FOUND") || action.equals("com.hpeprint.intent.action.PRINTER_NOT_FOUND")) {
            localIntent.addCategory("com.hpeprint.intent.category.LOCAL");
        }

        if (printer != null) {
            // Add extras
            Log.d(TAG, "Publishing " + printer.getString("org.ralvino.intent.extra.PRINTER_MODEL") + "@" + printer.getString("org.ralvino.intent.extra.PRINTER_NET_NAME") + " as " + printer.getString("com.hpeprint.intent.extra.PRINTER_STATUS") + " with action " + action + " and traits " + printer.getInt("org.ralvino.intent.extra.PRINTER_TRAITS", 0));

            // Mark printers that come from the saved printer list
            if (restore) {
                // Writes into the caller's bundle, so the flag stays on that bundle after the
                // broadcast.
                printer.putBoolean("com.hpeprint.intent.extra.PRINTER_MANUALLY_ADDED", true);
            }

            localIntent.putExtras(printer);

            // Generate a local printer object for logging purposes
            localPrinter = new LocalPrinter(printer);
        } else {
            Log.d(TAG, "Publishing null printer with action " + action);
        }

        // Broadcast the intent saying we detected a printer
        Log.d(TAG, "Discovery broadcasting: " + action + ", " + UiUtils.bundleToString(localIntent.getExtras()) + ", " + localPrinter);
        sContext.sendBroadcast(localIntent);
    }

    /**
     * Service's onCreate method.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "::onCreate");
        this.registerReceiver(mConnectivityChangedReceiver, mConnectivityChangedFilter);

    }

    /**
     * Service's onDestroy method.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "::onDestroy");
        this.unregisterReceiver(mConnectivityChangedReceiver);
        // The shared static looper is left running, since the static handlers bound to it also
        // serve later instances of this service.
        super.onDestroy();
    }


    /**
     * Call wPrint to discover printers. The results arrive asynchronously at the given handler.
     *
     * @param discoveryCallbackHandler Callback to be executed with the result of the discovery call to WPS
     *
     */
    private static void callWPrintServiceDiscovery(PrinterDiscoveryHandler discoveryCallbackHandler) {
        Log.d(TAG, "::callWPrintServiceDiscovery");

        final Intent intent = new Intent("org.ralvino.intent.ACTION_START_DEVICE_DISCOVERY");
        final String[] discoveryServiceList = {"discovery-service-local"};
        intent.putExtra("discovery-services", discoveryServiceList);
        // Requests active discovery. wPrint later reports the switch to passive mode with
        // ACTIVE_DISCOVERY_DONE, which finishes the list of printers a suggestion is chosen from.
        intent.putExtra("discovery-mode", true);

        Log.d(TAG, "Local discovery requesting printer discovery");

        sendMessageToWPrint(intent, new Messenger(discoveryCallbackHandler));
    }

    /**
     * Static handler class that reads the result from the wPrint for a discovery callback, by sending the printer model and the printer address obtained, then triggering next callback.
     */
    private static class PrinterDiscoveryHandler extends Handler {
        private FindPrinterArgs args = null;
        private boolean publish = false;
        private SuggestFirstAvailablePrinterCallback callback = null;
        private List<Uri> printersAskedForStatus = new ArrayList<Uri>();

        //used when we have no search arguments
        PrinterDiscoveryHandler() {
            super(looper);
            Log.d(TAG, "::PrinterDiscoveryHandler::1");
            this.publish = true;
            this.printersAskedForStatus.clear();
        }

        //used when we have some arguments
        PrinterDiscoveryHandler(FindPrinterArgs args, boolean publish) {
            super(looper);
            Log.d(TAG, "::PrinterDiscoveryHandler::0");
            this.args = args;
            this.publish = publish;
            this.callback = new SuggestFirstAvailablePrinterCallback();
            this.printersAskedForStatus.clear();

        }

        //resets the state before a new search
        protected void clear() {
            // A fresh callback resets its suggestedAlreadySent flag and printer list, so the next
            // search can suggest again. The null check keeps the no-args handler without a
            // callback.
            if (callback != null) {
                callback = new SuggestFirstAvailablePrinterCallback();
            }
            this.printersAskedForStatus.clear();
        }

        protected boolean hasArgs () {
            return args != null;
        }

        /**
         * Method that handles the message as soon as it is received trough the messenger. For each newly resolved device we request its status from wPrint.
         *
         * @param msg               The message received
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "::PrinterDiscoveryHandler::handleMessage");

            if (msg == null || !(msg.obj instanceof Intent)) {
                Log.e(TAG, "Local discovery did not received an intent object");
            } else {
                final Intent intent = (Intent) msg.obj;
                if (intent.getAction() == null) {
                    Log.e(TAG, "Local discovery received empty action");
                } else if ("org.ralvino.intent.ACTION_RETURN_STOP_DEVICE_DISCOVERY".equalsIgnoreCase(intent.getAction())) {
                    Log.d(TAG, "Local discovery has finished");
                } else if ("org.ralvino.intent.ACTION_RETURN_ACTIVE_DISCOVERY_DONE".equalsIgnoreCase(intent.getAction())) {
                    Log.d(TAG, "Local discovery has has switched to passive mode");
                    if (callback != null) {
                        callback.finishList();
                    }
                } else {
                    Log.d(TAG, "Local discovery discovered a new printer: " + UiUtils.bundleToString(intent.getExtras()));

                    if (!"org.ralvino.intent.ACTION_RETURN_DEVICE_RESOLVED".equalsIgnoreCase(intent.getAction())) {
                        Log.e(TAG, "wPrint response was not as expected: " + intent.getAction());
                    } else {

                        final InetAddress address;
                        final String hostname;
                        final String model;

                        try {
                            // A missing address extra makes getByName resolve to the local host
                            // rather than fail, and a name that cannot be resolved drops the
                            // printer.
                            address = InetAddress.getByName(intent.getStringExtra("device.discovery.device_address"));
                        } catch (UnknownHostException e) {
                            Log.e(TAG, "Can't get device IP address", e);
                            return;
                        }

                        model = intent.getStringExtra("device.discovery.device_name");

                        //check if we also got a bonjour domain name
                        if (intent.getExtras().containsKey("device.discovery.device_bonjour_domain_name")) {
                            hostname = intent.getStringExtra("device.discovery.device_bonjour_domain_name");
                        } else {
                            hostname = intent.getStringExtra("device.discovery.device_hostname");
                        }

                        if ((address == null) || (model == null)) {
                            Log.e(TAG, "Discovery returned an invalid printer: " + model + ", " + address);
                        } else {
                            final LocalPrinter printer = new LocalPrinter(address, model, hostname);

                            // Find out if we have not query status for this printer
                            if (printersAskedForStatus.contains(printer.getUri())) {
                                Log.d(TAG, "Ignoring printer already handled: " + printer.getUri());
                            } else {
                                // We have a new printer, rest of the handling is done here.
                                String argumentsData = "NULL";
                                if (args != null) {
                                    argumentsData = args.value + " ## " + args.comparisonType + " ## " + args.action;
                                }
                                Log.d(TAG, "at PrinterDiscoveryHandler.handleMessage with args: " + argumentsData);
                                if (args == null) {
                                    //here we do normal publication procedure as we've had no special arguments from caller
                                    printersAskedForStatus.add(printer.getUri());
                                    LocalDiscoveryService.sendGetStatusIntentFromDiscovery(printer, "org.ralvino.intent.action.PRINTER_FOUND", publish);
                                } else {
                                    //we have gotten some arguments
                                    if (args.value == null && args.comparisonType == null) {
                                        Log.w(TAG, "Empty comparison arguments");
                                   }
                                    else if (args.comparisonType != LocalPrinter.CompareField.STATUS) {
                                        // Comparison with printer's name, address or host
                                        if (printer.compareTo(args.value, args.comparisonType)) {
                                            printersAskedForStatus.add(printer.getUri());
                                            LocalDiscoveryService.sendGetStatusIntentFromDiscovery(printer, args.action, publish);
                                        }
                                    } else {
                                        //if action received is the one of suggested printer search...
                                        if (args.action.equals("com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND")) {
                                            printersAskedForStatus.add(printer.getUri());
                                            final String callbackName = callback != null ? callback.getClass().getName() : "NULL";
                                            Log.d(TAG, "Sending broadcast action for:" + printer.getModel() + " :: " + args.value + " :: " + args.action + " :: Callback object is " + callbackName);
                                            // Dereferences the callback without a null check. Only
                                            // the constructor that takes args creates a callback,
                                            // and that constructor is the one that also sets args,
                                            // so this branch always has one.
                                            callback.addPrinter(printer);
                                            callback.setArgs(args);
                                            LocalDiscoveryService.sendGetStatusIntentFromDiscovery(printer, args.action, publish, callback);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Static handler class that reads the reply from the wPrint to a stop discovery request
     */
    private static class StopPrinterDiscoveryHandler extends Handler {

        StopPrinterDiscoveryHandler() {
            super(looper);
            Log.d(TAG, "::StopPrinterDiscoveryHandler");
        }
        /**
         * Method that handles the message as soon as it is received trough the messenger. It only logs the reply.
         *
         * @param msg               The message received
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "::StopPrinterDiscoveryHandler::handleMessage");

            if (msg == null || !(msg.obj instanceof Intent)) {
                Log.e(TAG, "Stop local discovery did not received an intent object");
            } else {
                final Intent intent = (Intent) msg.obj;
                if (intent.getAction() == null) {
                    Log.e(TAG, "Stop local discovery received empty action");
                } else {
                    Log.d(TAG, "Stop local discovery has finished");
                }
            }
        }
    }

    /**
     * Static handler class that reads the status reply from the wPrint for a printer, then publishes the printer or triggers the callback.
     */
    private static class PrinterStatusHandler extends Handler {
        private LocalPrinter localPrinter;
        private String action;
        private boolean publish;
        private boolean overrideModel;
        private String subCategory;
        private LocalCallback callback;

        /**
         * The constructor we use when we request the status of a printer.
         *
         * @param localPrinter        The localPrinter whose status is requested
         * @param action              The action we'll perform subsequently on the localPrinter
         * @param publish             A boolean signaling whether the localPrinter will be published not not by the subsequent action
         * @param overrideModel       A boolean signaling whether the model is to be replaced by the one returned by wPrint
         * @param freshCapabilities   Include fresh status information or not
         * @param subCategory         The subCategory of the printer passed by the caller
         * @param callback            Callback object
         */
        public PrinterStatusHandler(final LocalPrinter localPrinter, final String action, final boolean publish, final boolean overrideModel, final boolean freshCapabilities, final String subCategory, LocalCallback callback) {
            super(looper);

            Log.d(TAG, "::PrinterStatusHandler");

            this.localPrinter = localPrinter;
            this.action = action;
            this.publish = publish;
            this.overrideModel = overrideModel;
            this.subCategory = subCategory;
            this.callback = callback;
        }

        /**
         * Method that handles the message as soon as it is received trough the messenger. The printer is updated with the capabilities and status returned by wPrint.
         *
         * @param msg               The message received
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "::PrinterStatusHandler::handleMessage");

            if (msg == null || !(msg.obj instanceof Intent)) {
                Log.e(TAG, "Local discovery did not received an intent object");
            } else {
                final Intent intent = (Intent) msg.obj;

                if (intent.getAction() == null) {
                    Log.e(TAG, "Local discovery received empty action");
                } else {
                    // Takes the bundle before any override, so the comparison below still sees the
                    // model from discovery or from storage.
                    final Bundle originalPrinter = localPrinter.getIntentBundle();
                    final Bundle extras = intent.getExtras();

                    // If we need to override the model, we do it here.
                    if (overrideModel) {
                        Log.d(TAG, "Local discovery printer model prior override: " + localPrinter.getModel());
                        // Runs even when the reply is not a capabilities reply, so the model may
                        // be replaced from the extras of an error reply.
                        localPrinter.setModel(PrintAPIsMap.getWprintPrinterModel(extras));
                        Log.d(TAG, "Local discovery printer model after override: " + localPrinter.getModel());
                    }

                    //if we've got a valid printer response, we gather information stored in wPrint response
                    if ("org.ralvino.intent.ACTION_RETURN_PRINT_CAPABILITIES_STATUS".equalsIgnoreCase(intent.getAction())) {
                        // result carries both printer's capabilities and status
                        Log.d(TAG, "Local discovery received printer status: " + UiUtils.bundleToString(extras));

                        final Bundle printApiPrinter = PrintAPIsMap.convertPrintCapabilitiesFromWprintToPrintAPI(extras);
                        localPrinter.setPrinterImages(PrintAPIsMap.getWprintPrinterImages(extras));
                        final PrinterStatus status = WPrintUtils.convertPrinterStatus(extras);
                        localPrinter.setStatus(status);
                        localPrinter.setDeviceID(PrintAPIsMap.getWprintDeviceID(extras));

                        // If we have not previously resolved the printer addess, we take the one returned by wPrint.
                        final String localPrinterIP = NetworkUtils.convertInetAddressToString(localPrinter.getAddress());
                        final String printApiPrinterIP = PrintAPIsMap.getWprintPrinterNetName(extras);
                        if (localPrinterIP == null) {
                            localPrinter.setAddress(NetworkUtils.convertIpToInetAddress(printApiPrinterIP));
                        } else if (!localPrinterIP.equals(printApiPrinterIP)) {
                            Log.e(TAG, "Invalid IP address: " + PrintAPIsMap.getWprintPrinterNetName(extras));

                            //remaining information is useless as printer is clearly not the one enquired for.
                            postExecute(PrinterStatus.OFFLINE, localPrinter.getIntentBundle());

                            return;
                        }

                        final Bundle printer = localPrinter.getIntentBundle();

                        // Multiple mappings between WPrintService and UserAPI for the model and/or makeModel are seen. Here we try to fix this. This is somehow a workaround of a workaround.
                        final String originalPrinterModel = originalPrinter.getString("org.ralvino.intent.extra.PRINTER_MODEL", "");
                        final String printApiPrinterModel = printApiPrinter.getString("org.ralvino.intent.extra.PRINTER_MODEL", "");
                        // Adopts wPrint's model when it differs from ours only by the "HP "
                        // prefix, compared without regard to case. For example, "LaserJet 400"
                        // matches "hp LaserJet 400" and becomes the latter. This runs only when
                        // the model was not already overridden.
                        if (!overrideModel && !originalPrinterModel.startsWith("HP ") && printApiPrinterModel.equalsIgnoreCase(HP_PREFIX + originalPrinterModel)) {
                            Log.w(TAG, "Working around wPrint printer-make-model mismatch: " + originalPrinterModel + " != " + printApiPrinterModel);
                            printer.remove("org.ralvino.intent.extra.PRINTER_MODEL");
                            printer.putString("org.ralvino.intent.extra.PRINTER_MODEL", printApiPrinterModel);
                            localPrinter.setModel(printApiPrinterModel);
                        }

                        // Take over the wPrint values, except for printer model as we do not trust it anymore.
                        printApiPrinter.remove("org.ralvino.intent.extra.PRINTER_MODEL");
                        Log.d(TAG, "PrinterCapabilitiesHandler: Original printer extras: " + printer);
                        printer.putAll(printApiPrinter);
                        Log.d(TAG, "PrinterCapabilitiesHandler: Updated printer extras: " + printer);

                        // Mark the capabilities as resolved
                        printer.putBoolean("com.hpeprint.intent.extra.PRINTER_CAPABILITIES_RESOLVED", true);

                        if (subCategory != null) {
                            printer.putString("com.hpeprint.intent.extra.PRINTER_SUB_CATEGORY", subCategory);
                        }

                        Log.d(TAG, "Original wPrint status bundle: " + UiUtils.bundleToString(extras));

                        // Reports the printer as online only when wPrint's model matches our
                        // current model. Otherwise the same merged bundle is passed on but marked
                        // as OFFLINE. postExecute writes the given status into the bundle.
                        if (localPrinter.getModel() != null && !localPrinter.getModel().isEmpty() && printApiPrinterModel.equalsIgnoreCase(localPrinter.getModel())) {
                            Log.d(TAG, "Printer status is: '" + printApiPrinterModel + "' == '" + localPrinter.getModel() + "', '" + localPrinter.getAddress() + "', " + localPrinter.getStatus());
                            postExecute(localPrinter.getStatus(), printer);
                        } else {
                            Log.d(TAG, "Printer status is: <<<'" + printApiPrinterModel + "' != '" + localPrinter.getModel() + "'>>>, " + localPrinter.getAddress() + ", " + localPrinter.getStatus());
                            postExecute(PrinterStatus.OFFLINE, printer);
                        }
                    } else {
                        // A single-printer query has no discovered identity to fall back on, so a
                        // failed query is reported as not found instead of as an offline printer.
                        if(action.equals("com.hpeprint.intent.action.SINGLE_PRINTER_FOUND")) {
                            publishPrinter(null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND");
                        } else {
                            // Else we publish using the original bundle
                            postExecute(PrinterStatus.OFFLINE, localPrinter.getIntentBundle());
                        }
                    }
                }
            }
        }

        /**
         * Postexecution method that triggers the callback when a callback has been passed or we publish a printer when the publish boolean is true.
         *
         * @param status         The status of the printer
         * @param printer        The printer bundle to be provided as part of the intent action
         */
        private void postExecute(final PrinterStatus status, final Bundle printer) {
            Log.d(TAG, "::PrinterStatusHandler::postExecute");

            if (status != null) {
                printer.putString("com.hpeprint.intent.extra.PRINTER_STATUS", status.toString());
            }

            // A callback takes precedence over publishing, which is how saved-printer status
            // checks avoid broadcasting on their own. Those checks pass publish as false.
            if (callback != null) {
                callback.callback(printer);
            } else if (publish) {
                publishPrinter(printer, action);
            } else {
                Log.e(TAG, "Ignoring offline printer " + localPrinter.getModel() + "@" + localPrinter.getAddress());
            }
        }
    }


    /**
     * Mechanism to send arguments to callback, from different calls
     */
    private static class FindPrinterArgs {
        String value;
        LocalPrinter.CompareField comparisonType;
        String action;

        public FindPrinterArgs(String value, LocalPrinter.CompareField comparisonType, String action) {
            Log.d(TAG, "::FindPrinterArgs");
            this.value = value;
            this.comparisonType = comparisonType;
            this.action = action;
        }
    }


    /**
     * Mechanism to send callbacks with only printers of interest
     */
    private interface LocalCallback { void callback(Bundle printer); }

    /**
     * Mechanism to send callbacks with only printers saved, to find status before sending
     */
    private static class SavedPrinterCallback implements LocalCallback {

        private int printerCount, printerSize;
        private Boolean suggestedAlreadySent;
        private PrinterDiscoveryHandler printerDiscoveryHandler;

        public SavedPrinterCallback(PrinterDiscoveryHandler printerDiscoveryHandler, int printerSize) {
            Log.d(TAG, "::SavedPrinterCallback");
            this.printerCount = 0;
            this.suggestedAlreadySent = false;
            this.printerDiscoveryHandler = printerDiscoveryHandler;
            this.printerSize = printerSize;
        }

        @Override
        public synchronized void callback(Bundle printer) {
            // when we receive callback
            Log.d(TAG, "::SavedPrinterCallback::callback");
            final boolean suggestionMode = printerDiscoveryHandler.hasArgs();

            //if suggestion mode and already sent suggestion no need to do anything
            if (suggestionMode && suggestedAlreadySent) {
                Log.d(TAG, "Ignoring callback since suggested was already sent");
                return;
            }

            //got a callback, check if printer was online, send if suggested mode
            if (printer.getString("com.hpeprint.intent.extra.PRINTER_STATUS").equals(PrinterStatus.ONLINE.toString())) {
                if (suggestionMode) {
                    publishPrinter(printer, "com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND", true);
                    suggestedAlreadySent = true;
                    return;
                } else {
                    //if only looking for discovery send if added before
                    publishPrinter(printer, "org.ralvino.intent.action.PRINTER_FOUND", true);
                }
            }

            //if we are here, either we didn't in suggested mode have an online printer ---or---
            // we are in normal discovery mode and we sent all found printers
            printerCount++;
            // Discovery starts only after every saved printer has answered. For example, with 2
            // saved printers it starts on the second reply. A printer whose status request never
            // gets a reply keeps discovery from starting.
            if (printerCount>=printerSize) {
                callWPrintServiceDiscovery(printerDiscoveryHandler);
            }
        }
    }

    /**
     * Mechanism to send callbacks with only printers of interest
     */
    private static class SuggestFirstAvailablePrinterCallback implements LocalCallback {
        private int invalidPrintersCount;
        private FindPrinterArgs args;
        private Boolean suggestedAlreadySent;
        private LocalPrinterList printers;
        // Set once wPrint reports that active discovery is done; until then more printers may be
        // found.
        private boolean listFinished;
        // The printer that answered last, suggested when the list finishes with no match.
        private Bundle lastPrinter;

        // Constructor
        private SuggestFirstAvailablePrinterCallback() {
            Log.d(TAG, "::SuggestFirstAvailablePrinterCallback");
            this.suggestedAlreadySent = false;
            this.invalidPrintersCount = 0;
            this.printers = new LocalPrinterList();
        }

        private void addPrinter(final LocalPrinter p) {
            this.printers.add(p);
        }

        private void setArgs(FindPrinterArgs p) { this.args = p; }

        private void finishList() {
            listFinished = true;
            if (!suggestedAlreadySent && lastPrinter != null && invalidPrintersCount >= printers.size()) {
                Log.d(TAG, "Publishing printer: " + lastPrinter.getString("org.ralvino.intent.extra.PRINTER_MODEL") + "@" + lastPrinter.getString("org.ralvino.intent.extra.PRINTER_NET_NAME") + " as discovery is done. This seems to be the only option available.");
                publishPrinter(lastPrinter, "com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND");
                suggestedAlreadySent = true;
            }
        }

        @Override
        public void callback(Bundle printer) {

            Log.d(TAG, "::SuggestFirstAvailablePrinterCallback::callback");

            // Validate if we have sent one suggestion
            if (suggestedAlreadySent) {
                Log.d(TAG, "Ignoring callback for " + printer.getString("org.ralvino.intent.extra.PRINTER_MODEL") + "@" + printer.getString("org.ralvino.intent.extra.PRINTER_NET_NAME"));
                return;
            }

            // This log line reads args.action before the null check below, so a callback whose
            // args were never set throws here rather than reaching the else branch.
            Log.d(TAG, "Doing suggested printer callback. Received printer: " + printer.getString("org.ralvino.intent.extra.PRINTER_MODEL") + "@" + printer.getString("org.ralvino.intent.extra.PRINTER_NET_NAME") + " with status " + printer.getString("com.hpeprint.intent.extra.PRINTER_STATUS") + " Args received: " + args.action + " ## " + args.comparisonType);

            if (args != null) {
                if (args.comparisonType == LocalPrinter.CompareField.STATUS) {
                    if (printer.getString("com.hpeprint.intent.extra.PRINTER_STATUS").equals(PrinterStatus.ONLINE.toString())) {
                        Log.d(TAG, "Printer is ONLINE and eligible to publish. Printer: " + printer.getString("org.ralvino.intent.extra.PRINTER_MODEL") + "@" + printer.getString("org.ralvino.intent.extra.PRINTER_NET_NAME") + " with status " + printer.getString("com.hpeprint.intent.extra.PRINTER_STATUS"));
                        publishPrinter(printer, "com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND");
                        suggestedAlreadySent = true;
                    } else {
                        invalidPrintersCount++;
                    }
                } else {
                    final LocalPrinter lp = new LocalPrinter(printer);
                    if (lp.compareTo(args.value, args.comparisonType)) {
                        Log.d(TAG, "Publishing printer using comparator: " + args.comparisonType + ". Printer: " + printer.getString("org.ralvino.intent.extra.PRINTER_MODEL") + "@" + printer.getString("org.ralvino.intent.extra.PRINTER_NET_NAME") + " with status " + printer.getString("com.hpeprint.intent.extra.PRINTER_STATUS"));
                        publishPrinter(printer, "com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND");
                        suggestedAlreadySent = true;
                    } else {
                        invalidPrintersCount++;
                    }
                }
                lastPrinter = printer;
                if (listFinished && invalidPrintersCount >= printers.size()) { // no matching printer found. If list finished, publish any from the list.
                    Log.d(TAG, "Publishing printer: " + printer.getString("org.ralvino.intent.extra.PRINTER_MODEL") + "@" + printer.getString("org.ralvino.intent.extra.PRINTER_NET_NAME") + " with status " + printer.getString("com.hpeprint.intent.extra.PRINTER_STATUS") + ". This seems to be the only option available.");
                    publishPrinter(printer, "com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND");
                    suggestedAlreadySent = true;
                }
            } else {
                publishPrinter(printer, "com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND");
                suggestedAlreadySent = true;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "::onBind");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "::onUnbind");

        return super.onUnbind(intent);
    }

    /**
     * Verifies if we have any saved printers in Storage Manager
     */
    private boolean lookForSavedPrinters(PrinterDiscoveryHandler printerDiscoveryHandler) {
        Log.d(TAG, "::lookForSavedPrinters");
        boolean foundSavedPrinterList = false;
        final boolean suggestionMode = printerDiscoveryHandler.hasArgs();
        final AddedPrinterList addedPrinterList = StorageManager.retrieve(AddedPrinterList.class);
        if (addedPrinterList != null) {

            // Outside suggestion mode, saved printers are broadcast as OFFLINE without a status
            // check, and the method returns false so that normal discovery still runs.
            if (!suggestionMode) {
                //just send all printers as found and move on
                for (final LocalPrinter localPrinter : addedPrinterList.getLocalPrinterList()) {
                    localPrinter.setStatus(PrinterStatus.OFFLINE);
                    publishPrinter(localPrinter.getIntentBundle(), "org.ralvino.intent.action.PRINTER_FOUND", true);
                }
            } else {
                final LocalPrinterList originalPrinters = addedPrinterList.getLocalPrinterList();
                final LocalPrinterList targetPrinters = new LocalPrinterList();
                for (final Iterator<LocalPrinter> iterator = originalPrinters.iterator(); iterator.hasNext(); ) {
                    final LocalPrinter localPrinter = iterator.next();
                    try {
                        // Each saved printer's URI string is resolved to set its address. Printers
                        // that cannot be resolved are dropped from the status checks.
                        localPrinter.setAddress(InetAddress.getByName(localPrinter.getUri().toString()));
                        targetPrinters.add(localPrinter);
                    } catch (UnknownHostException e) {
                        Log.d(TAG, "Ignoring invalid saved printer URI: " + localPrinter.getUri());
                    }
                }
                // Returns true only when at least one saved printer resolved. Otherwise the caller
                // starts wPrint discovery itself, because no callback exists to start it later.
                if (targetPrinters.size() > 0) {
                    SavedPrinterCallback callback = new SavedPrinterCallback(printerDiscoveryHandler, targetPrinters.size());
                    for (final Iterator<LocalPrinter> iterator = targetPrinters.iterator(); iterator.hasNext(); ) {
                        final LocalPrinter localPrinter = iterator.next();
                        Log.d(TAG, "Checking saved printer: " + localPrinter.getModel() + "@" + localPrinter.getAddress());
                        // Always true in this branch, so saved printers are always queried with
                        // the suggested action. Publish is false and the model is not overridden,
                        // so only the callback sees each result.
                        if (suggestionMode) {
                            sendGetStatusIntent(localPrinter, "com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND", false, false, true, null, callback);
                        } else {
                            sendGetStatusIntent(localPrinter, "org.ralvino.intent.action.PRINTER_FOUND", false, false, true, null, callback);
                        }
                    }
                    foundSavedPrinterList=true;
                }
            }
        }
        return foundSavedPrinterList;
    }

    /**
     * Stops discovery on wPrint.
     */
    private void stopDiscovery () {
        final Intent intent = new Intent("org.ralvino.intent.ACTION_STOP_DEVICE_DISCOVERY");
        Log.d(TAG, "Local discovery requesting stop printer discovery");

        LocalDiscoveryService.sendMessageToWPrint(intent, stopPrinterDiscoveryMessenger);
    }


    /**
     * Static method to send message to wPrint.
     */
    private static void sendMessageToWPrint(final Intent intent, final Messenger messenger) {
        Log.d(TAG, "::sendMessageToWPrint:" + intent.getAction() + ", " + UiUtils.bundleToString(intent.getExtras()));

        try {
            // A failure to send is only logged, so the handler that would have received the reply
            // is never called.
            WPrintConnection.getConnection().send(intent, messenger);
        }
        catch (RemoteException remex) {
            Log.e(TAG, "exception while connecting to wprint service: " + remex.getMessage(), remex);
        }
    }

    /**
     * Broadcast receiver that handles connectivity changed actions
     */
    private final class ConnectivityChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            Log.d(TAG, "::ConnectivityChangedReceiver::noConnectivity = " + noConnectivity);
            if (noConnectivity) {

                //clear lists of callback handlers to ensure next invocation calls into wps
                findAllPrintersDiscoveryHandler.clear();
                findSuggestedPrinterDiscoveryHandler.clear();
            }
        }
    }
}
