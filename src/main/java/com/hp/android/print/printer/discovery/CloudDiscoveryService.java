/*
 * Handles printer discovery requests for the cloud printing account on the worker thread that the
 * IntentService base class provides, one intent at a time. onHandleIntent picks a branch by intent
 * action. The branches can clear or refresh the locally stored cloud printer list, look up one
 * printer by email address, or broadcast every known printer. The stored list (through
 * ObjectStorage) and a last-sync timestamp in the application preferences are shared by all
 * branches, and a refresh runs only when that timestamp is zero or older than the refresh
 * interval. Results leave the service only as broadcasts built in publishPrinter.
 */
package com.hp.android.print.printer.discovery;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.printer.AddedPrinterList;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.ObjectStorage;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.cloud.api.PrinterService;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.cloud.data.printer.CloudPrinterList;

import java.util.Iterator;
import java.util.List;

/**
 * Cloud printer discovery service.
 */
public class CloudDiscoveryService extends IntentService {

    final static private String PACKAGE_NAME = CloudDiscoveryService.class.getPackage().getName();
    /**
     * Public so that other components can ask for a refresh check; onHandleIntent acts on it only
     * when the account is registered and the device is online.
     */
    final static public String SYNC_DATA_IF_NEEDED_ACTION = PACKAGE_NAME + ".action.SYNC_DATA_IF_NEEDED";
    /**
     * Preference key for the time of the last successful list refresh, in epoch milliseconds; a
     * stored 0 means "never synced".
     */
    final static private String JOB_DATA_TIMESTAMP_KEY = "PREF_SYNC_DATA_TIMESTAMP";
    /**
     * 15 * 60 * 1000 = 900,000 ms, the age beyond which syncDataIfNeeded fetches the list again.
     */
    final static private long JOB_DATA_REFRESH_MILLIS = 15 /*minutes*/ * 60 /*seconds*/ * 1000 /*millis*/;

    private static final String TAG = CloudDiscoveryService.class.getName();
    private static final String SIMPLE_NAME = CloudDiscoveryService.class.getSimpleName();

    public CloudDiscoveryService() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(TAG);
    }

    /**
     * Fetches a single printer by its email address from the HP Cloud service.
     *
     * @param emailAddress the printer's email address
     * @return the printer returned by the service
     */
    private CloudPrinter fetchPrinter(String emailAddress) {
        // A new PrinterService is built on every call from the current account, so a change of
        // account is picked up without restarting the service.
        PrinterService service = new PrinterService(getClientInfo());
        return service.getPrinterByEmail(emailAddress);
    }

    /**
     * Stores the given time (in milliseconds) as the latest timestamp when printer data was synced
     * with the server.
     */
    private static void saveSyncTimestamp(long timestamp) {
        Logger.info(TAG, "::updateSyncDataTimestamp");
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(JOB_DATA_TIMESTAMP_KEY, timestamp);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getLong right after this already sees the new value.
        editor.apply();
    }

    // Called from onHandleIntent
    private void findSinglePrinter(Intent intent) {
        Logger.info(TAG, "::findSinglePrinter");
        String emailAddress = intent.getStringExtra("com.hpeprint.intent.extra.PRINTER_ADDRESS");
        // The stored list is checked first, and a per-printer request is made only on a miss;
        // getPrinterList itself may reach the network when the stored list is empty.
        CloudPrinter printer = findCachedPrinter(emailAddress);
        if (printer == null) {
            printer = fetchPrinter(emailAddress);
        }
        if (printer != null) {
            // The SINGLE_PRINTER_FOUND broadcast goes out without the CLOUD category, because
            // publishPrinter adds it only for the two actions tested there.
            publishPrinter(printer, "com.hpeprint.intent.action.SINGLE_PRINTER_FOUND", false);
        } else {
            publishPrinter(null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND", false);
        }
    }

    private void publishPrinter(CloudPrinter printer, String action, boolean isManuallyAdded) {
        Logger.info(TAG, "::publishPrinter");
        // A null printer gives an intent with no extras, which is how the "not found" broadcasts
        // are sent.
        Bundle bundle = printer == null ? null : printer.getIntentBundle();
        Intent intent = new Intent(action);
        // Receivers filtering on the CLOUD category get the list-wide found and not-found
        // broadcasts but not the single-printer result.
        if (action.equals("org.ralvino.intent.action.PRINTER_FOUND") || action.equals("com.hpeprint.intent.action.PRINTER_NOT_FOUND")) {
            intent.addCategory("com.hpeprint.intent.category.CLOUD");
        }

        if (bundle != null) {
            Logger.info(TAG, "Publishing " + bundle.getString("org.ralvino.intent.extra.PRINTER_MODEL") + "/" + bundle.getString("org.ralvino.intent.extra.PRINTER_NET_NAME") + " as " + bundle.getString("com.hpeprint.intent.extra.PRINTER_STATUS") + " with action " + action);
            if (isManuallyAdded) {
                // The flag is put into the printer's bundle before the bundle is copied into the
                // intent, so receivers can tell printers from the added list apart.
                bundle.putBoolean("com.hpeprint.intent.extra.PRINTER_MANUALLY_ADDED", true);
            }
            intent.putExtras(bundle);
        } else {
            Logger.info(TAG, "Publishing null printer with action " + action);
        }
        Logger.info(TAG, "Discovery broadcasting: " + action + ", " + DialogUtils.bundleToString(intent.getExtras()) + ", " + printer);
        sendBroadcast(intent);
    }

    /**
     * Finds a cached printer
     *
     * @param emailAddress the printer's email address
     * @return cached ePrintPrinter, or null
     */
    private CloudPrinter findCachedPrinter(String emailAddress) {
        CloudPrinter printer = null;
        // When the cloud service is unreachable this is a fresh empty list, so the scan finds
        // nothing.
        CloudPrinterList printerList = getPrinterList();
        Iterator<CloudPrinter> iterator = printerList.iterator();

        while (iterator.hasNext()) {
            CloudPrinter cloudPrinter = iterator.next();

            if (cloudPrinter.getEmailAddress().equals(emailAddress)) {
                printer = cloudPrinter;
                break;
            }
        }

        return printer;
    }

    /**
     * Deletes any cached data and retrieves new data from the service
     */
    static private void resetPrinterData() {
        Logger.info(TAG, "::resetPrinterData");

        // The stored data is deleted before the connectivity check, so a reset while offline or
        // unregistered leaves an empty stored list and an unchanged timestamp.
        deleteCachedData();

        if (isConnected() && isActivated()) {
            fetchPrinterList();
            // The timestamp is written only after fetchPrinterList returns, so the next refresh
            // interval starts from this fetch.
            saveSyncTimestamp(System.currentTimeMillis());
        }
    }

    /**
     * Deletes cached printer data
     */
    static private void deleteCachedData() {
        Logger.info(TAG, "::deleteCachedData");
        ObjectStorage.delete(CloudPrinterList.class);
    }

    /**
     * Resets the sync timestamp so that the next sync check refreshes the printer data.
     */
    static private void resetSyncTimestamp() {
        Logger.info(TAG, "::resetSyncDataTimestamp");
        // A stored zero matches the previousTimestamp == 0 test in syncDataIfNeeded, so the next
        // check always fetches.
        saveSyncTimestamp(0);
    }

    /**
     * Checks the last time printer data was synced with the service. If too long of an interval
     * has passed, the printer list is refreshed from the service.
     */
    static private void syncDataIfNeeded() {
        Logger.info(TAG, "::syncDataIfNeeded");
        SharedPreferences preferences = getPreferences();

        long previousTimestamp = preferences.getLong(JOB_DATA_TIMESTAMP_KEY, 0);
        long currentTimestamp = System.currentTimeMillis();

        // Example: last sync at 1,000,000 and now 1,900,001 gives a gap of 900,001 > 900,000, so
        // the list is fetched; a gap of exactly 900,000 is not enough.
        if (previousTimestamp == 0 || (currentTimestamp - previousTimestamp) > JOB_DATA_REFRESH_MILLIS) {
            Logger.info(TAG, "Syncing Cloud printer list with server");
            fetchPrinterList();
            // The time recorded is the one taken before the fetch, not the time it finished.
            saveSyncTimestamp(currentTimestamp);
        } else {
            Logger.info(TAG, "No Cloud printer data sync needed");
        }
    }

    /**
     * Returns the application's shared preferences.
     */
    static private SharedPreferences getPreferences() {
        Logger.info(TAG, "::getPreferences");
        return EprintApplication.getPreferences();
    }

    /**
     * Loads the stored list of manually added printers.
     *
     * @return the stored list, or an empty one
     */
    static private AddedPrinterList getAddedPrinterList() {
        Logger.info(TAG, "::getAddedPrinterList");
        AddedPrinterList printerList = ObjectStorage.load(AddedPrinterList.class);
        // ObjectStorage.load gives null when nothing is stored, and an empty list stands in so
        // callers can call size() and iterate without a null check.
        if (printerList == null) {
            printerList = new AddedPrinterList();
        }
        return printerList;
    }

    /**
     * Loads the cached cloud printer list, fetching it from the service when the cache is empty.
     *
     * @return the cloud printer list
     */
    static private CloudPrinterList getPrinterList() {
        Logger.info(TAG, "::getPrinterList");
        CloudPrinterList printerList;

        // When unreachable, the stored list is neither read nor changed, and callers get an empty
        // list.
        if (NetworkConnectivity.isCloudServiceReachable(EprintApplication.getAppContext())) {
            printerList = ObjectStorage.load(CloudPrinterList.class);
            // An empty stored list counts as missing, so an account with no cloud printers fetches
            // from the service on every call.
            if (printerList == null || printerList.size() == 0) {
                Logger.info(TAG, "Cached printer list is null or has no items. Fetching from Cloud");
                printerList = fetchPrinterList();
            } else {
                Logger.info(TAG, "Returning printer list with " + printerList.size() + " items");
            }
        } else {
            printerList = new CloudPrinterList();
        }

        return printerList;
    }

    /**
     * Fetches the printer list from the HP Cloud service and caches it.
     */
    static private CloudPrinterList fetchPrinterList() {
        Logger.info(TAG, "::fetchPrinterList");
        List<CloudPrinter> printers;
        PrinterService service = new PrinterService(getClientInfo());
        printers = service.getPrinters(true);
        CloudPrinterList printerList = new CloudPrinterList(printers);
        // The fetched list replaces whatever was stored, including an empty result.
        ObjectStorage.save(printerList, CloudPrinterList.class);
        return printerList;
    }

    static private boolean isActivated() {
        Logger.info(TAG, "::isActivated");
        return EprintAccounts.isRegistered(EprintApplication.getAppContext());
    }

    static private boolean isConnected() {
        Logger.info(TAG, "::isConnected");
        return NetworkConnectivity.isOnline(EprintApplication.getAppContext());
    }

    static private AuthAccount getClientInfo() {
        Logger.info(TAG, "::getClientInfo");
        return EprintAccounts.getAccountStore(EprintApplication.getAppContext());
    }

    // Called from onHandleIntent
    private void findPrinters() {
        Logger.info(TAG, "::findPrinters");

        if (isActivated() && isConnected()) {
            AddedPrinterList addedPrinterListRoot = getAddedPrinterList();
            CloudPrinterList addedPrinterList = addedPrinterListRoot.getCloudPrinterList();
            CloudPrinterList printerList = getPrinterList();

            // Broadcasts go out only if at least one list has entries; otherwise a single
            // PRINTER_NOT_FOUND is sent.
            if (printerList.size() > 0 || addedPrinterList.size() > 0) {

                // publish added cloud printers
                for (CloudPrinter addedCloudPrinter : addedPrinterList) {
                    String emailAddress = addedCloudPrinter.getEmailAddress();

                    CloudPrinter printer = findCachedPrinter(emailAddress);
                    if (printer == null) {
                        printer = fetchPrinter(emailAddress);
                    }
                    if (printer != null) {
                        publishPrinter(printer, "org.ralvino.intent.action.PRINTER_FOUND", true);
                    }
                }

                // publish server retrieved printers
                for (CloudPrinter printer : printerList) {
                    publishPrinter(printer, "org.ralvino.intent.action.PRINTER_FOUND", false);
                }
            } else {
                publishPrinter(null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND", false);
            }
        } else {
            Logger.info(TAG, "User is not activated or not connected to the Internet.");
            publishPrinter(null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND", false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "::onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.info(TAG, "::onHandleIntent");
        // IntentService can deliver a null intent, and that case is handled the same as an intent
        // with no action.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            Logger.error(TAG, SIMPLE_NAME + " started with no defined action. Quitting");
        } else {
            Logger.info(TAG, SIMPLE_NAME + " started with action " + action);
            // Reset, find-all and activation-completed are handled whatever the activation and
            // network state; findPrinters does its own check and sends PRINTER_NOT_FOUND when it
            // fails.
            if (action.equals("com.hpeprint.intent.action.RESET_PRINTER_DATA")) {
                resetPrinterData();
            } else if (action.equals("org.ralvino.intent.action.FIND_PRINTER")) {
                // Sync runs first, when activated and online, so the lookup below uses a fresh
                // cache when the interval has elapsed.
                if (isActivated() && isConnected()) {
                    syncDataIfNeeded();
                }
                findPrinters();
            } else if (action.equals("com.hpeprint.intent.action.ACTIVATION_COMPLETED")) {
                // Only the timestamp is cleared here, so the list is fetched on the next sync
                // check rather than now.
                resetSyncTimestamp();
            } else if (isActivated() && isConnected()) {
                if (action.equals("com.hpeprint.intent.action.FIND_SINGLE_PRINTER")) {
                    syncDataIfNeeded();
                    findSinglePrinter(intent);
                } else if (action.equals(SYNC_DATA_IF_NEEDED_ACTION)) {
                    syncDataIfNeeded();
                }
            } else {
                Logger.info(TAG, "User is not activated or not connected to the Internet. Quitting");
            }
        }
    }

    /**
     * Broadcast receiver for this service.
     */
    public static class Receiver extends ServiceReceiver {
        @Override
        protected Class<? extends Service> getServiceClass() {
            Logger.info(TAG, "::Receiver:getServiceClass");
            return CloudDiscoveryService.class;
        }
    }
}
