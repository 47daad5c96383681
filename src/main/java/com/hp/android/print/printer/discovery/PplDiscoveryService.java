/*
 * IntentService that looks up PPL print services through ServiceClient, either near the last known
 * location or by keywords, attaches each service's directory and broadcasts the results. Intents
 * are handled one at a time on the IntentService worker thread. The directory list is cached in
 * ObjectStorage: getDirectoryList loads it or fetches a new one, and fetchDirectories carries each
 * directory's disclaimer-acceptance flag over from the cache before overwriting it. Most network
 * work needs both a registered account and a reachable cloud service; otherwise the service
 * broadcasts a not-found or empty result, or only logs.
 */
package com.hp.android.print.printer.discovery;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.utils.LocationUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.ObjectStorage;
import com.hp.eprint.client.AuthAccount;
import com.hp.eprint.ppl.client.ServiceClient;
import com.hp.eprint.ppl.data.directory.Directory;
import com.hp.eprint.ppl.data.directory.DirectoryList;
import com.hp.eprint.ppl.data.directory.Disclaimer;
import com.hp.eprint.ppl.data.directory.DisclaimerDisplayPolicy;
import com.hp.eprint.ppl.data.service.Service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Provides methods for PPL service discovery.
 */
public class PplDiscoveryService extends IntentService {

    private static final String TAG = PplDiscoveryService.class.getName();
    private static final String SIMPLE_NAME = PplDiscoveryService.class.getSimpleName();
    private static final String PACKAGE_NAME = PplDiscoveryService.class.getPackage().getName();
    /**
     * Action and extra names are prefixed with this class's package name to keep them unique.
     */
    public static final String ACTION_FIND_SERVICE_BY_KEYWORDS = PACKAGE_NAME + ".action.FIND_SERVICE_BY_KEYWORDS";
    public static final String ACTION_SERVICE_BY_KEYWORDS_FOUND = PACKAGE_NAME + ".action.SERVICE_BY_KEYWORDS_FOUND";
    public static final String EXTRA_SERVICE_SEARCH_KEYWORDS = PACKAGE_NAME + ".extra.SERVICE_SEARCH_KEYWORDS";
    public static final String EXTRA_SERVICE_LIST = PACKAGE_NAME + ".extra.SERVICE_LIST";
    public static final String ACTION_UPDATE_DIRECTORY = PACKAGE_NAME + ".action.UPDATE_DIRECTORY";

    public PplDiscoveryService() {
        // The name passed to super names the IntentService worker thread.
        super(TAG);
    }

    /**
     * Used on RESET_PRINTER_DATA when offline or not registered, so the next getDirectoryList call
     * has to fetch from the service.
     */
    private static void deleteCachedData() {
        Logger.info(TAG, "Deleting cached data");
        ObjectStorage.delete(DirectoryList.class);
    }

    /**
     * The whole list is written back so the flag persists; a later fetchDirectories copies it into
     * the new list through preserveDisclaimerAcceptance.
     */
    private static void acceptDisclaimers(Intent intent) {
        String directoryId = intent.getStringExtra("DIRECTORY_ID");
        DirectoryList directories = getDirectoryList();
        Directory directory = directories.get(directoryId);
        if (directory == null) {
            Logger.error(TAG, "Directory \"" + directoryId + "\" not found while trying to persist disclaimers acceptance flag");
        } else {
            directory.setDisclaimersAccepted(true);
            ObjectStorage.store(directories, DirectoryList.class);
        }
    }

    /**
     * Changes the caller's list in place: any service whose directory id has no match is removed.
     * For example, 3 services with one unknown directory id leave 2, and if none match the list
     * becomes empty.
     */
    private static void attachDirectories(List<Service> services) {
        // if zero, no need to attach
        if (services.size() != 0) {
            DirectoryList directories = getDirectoryList();
            // if zero, means couldn't fetch directories from service, so need info now
            if (directories.size() == 0) {
                directories = fetchDirectories();
            }
            for (Iterator<Service> iterator = services.iterator(); iterator.hasNext(); ) {
                // service should have exactly one matching directory, but need to check
                Service service = iterator.next();
                Directory directory = directories.get(service.getDirectoryId());
                if (directory != null ) {
                    service.setDirectory(directory);
                } else {
                    // did not find matching directory, so remove service
                    iterator.remove();
                }
            }
        }
    }

    /** attach directory; return true if success **/
    private static boolean attachDirectory(Service service) {
        // The directory is set on the service even when it is null; only the return value says
        // whether a match was found.
        boolean directoryFound = false;
        Directory directory = null;
        DirectoryList directories = getDirectoryList();
        // if zero, means couldn't fetch directories from service, so need info now
        if (directories.size() == 0) {
            directories = fetchDirectories();
        }
        // service should have exactly one matching directory, but need to check
        directory = directories.get(service.getDirectoryId());
        service.setDirectory(directory);
        if (directory != null ) {
            directoryFound = true;
        }
        return directoryFound;
    }


    /**
     * Return value unused; fetchDirectories also carries over acceptance flags before storing.
     */
    private static void resetDirectories() {
        // fetches and stores a fresh directory list
        fetchDirectories();
    }

    /**
     * Finds the suggested service
     *
     */
    private void findSinglePrinter(final Intent intent) {
        // Without an account or connection, or when the location is null, nothing is broadcast at
        // all; callers receive neither SINGLE_PRINTER_FOUND nor PRINTER_NOT_FOUND.
        if ( isConnected() && isUserActivated() ) {
            Location location = LocationUtils.getLastKnownLocation();
            if ( location != null ) {
                String printerId = intent.getStringExtra("com.hpeprint.intent.extra.PPL_PRINTER_ID");
                String directoryId = intent.getStringExtra("com.hpeprint.intent.extra.PPL_PRINTER_DIRECTORY_ID");
                ServiceClient serviceClient = new ServiceClient(getPplConfig());
                List<Service> services = serviceClient.getServices(location);
                Intent broadcastIntent;

                boolean foundSingleService = false;
                for (Service s : services) {
                    // found match of both service id and directory id
                    if ( s.getId().equals(printerId) && s.getDirectoryId().equals(directoryId) ) {
                        broadcastIntent = new Intent("com.hpeprint.intent.action.SINGLE_PRINTER_FOUND");
                        if (attachDirectory(s)) {
                            foundSingleService = true;
                            broadcastIntent.putExtras(s.getIntentBundle());
                            sendBroadcast(broadcastIntent);
                            Logger.info(TAG, "Single printer found: " + broadcastIntent.getExtras());
                            break;
                        }
                    }
                }

                // Reached when no entry matched both ids, or when every match lacked a directory.
                if ( !foundSingleService ) {
                    broadcastIntent = new Intent("com.hpeprint.intent.action.PRINTER_NOT_FOUND");
                    broadcastIntent.addCategory("com.hpeprint.intent.category.PPL");
                    sendBroadcast(broadcastIntent);
                    Logger.info(TAG, "Single printer not found: " + printerId + ", " + directoryId);
                }
            } else {
                Logger.error(TAG, "Location is null. Cannot retrieve suggested service");
            }
        } else {
            Logger.info(TAG, "Not connected");
        }
    }

    /**
     * Copies the old acceptance flag into the new directories so that a refresh does not ask for
     * acceptance again. A directory without disclaimers, with an ALWAYS policy, missing from the
     * old data, with a different disclaimer count, or with a changed disclaimer keeps its default.
     */
    private static void preserveDisclaimerAcceptance(List<Directory> newDirectories) {
        if ( newDirectories.size() != 0 ) {
            DirectoryList oldDirectories = ObjectStorage.load(DirectoryList.class);
            // if there are no previously stored directories, do nothing
            if ( oldDirectories != null ) {
                // The label lets the inner disclaimer loop skip the rest of this directory, so its
                // flag is never copied.
                next:
                for ( Directory directory : newDirectories ) {
                    // skip a directory without disclaimers
                    if ( directory.getNumberOfDisclaimers() == 0 ) {
                        continue;
                    }
                    // skip a directory whose disclaimers are always displayed
                    if ( directory.getDisclaimerDisplayPolicy() == DisclaimerDisplayPolicy.ALWAYS ) {
                        continue;
                    }
                    // Directories are matched across the two lists by id.
                    Directory oldDirectory = oldDirectories.get(directory.getId());
                    // skip if the directory was not found, or the number of disclaimers has changed
                    if ( oldDirectory == null || directory.getNumberOfDisclaimers() != oldDirectory.getNumberOfDisclaimers() ) {
                        continue;
                    }
                    Vector<Disclaimer> newDisclaimers = directory.getDisclaimers().getList();
                    Vector<Disclaimer> oldDisclaimers = oldDirectory.getDisclaimers().getList();
                    // The counts were checked equal above, so both lists are walked with the same
                    // index.
                    int disclaimers = directory.getNumberOfDisclaimers();
                    // a differing disclaimer leaves this directory with its default
                    for ( int i = 0; i < disclaimers; i++ ) {
                        Disclaimer newDisclaimer = newDisclaimers.get(i);
                        Disclaimer oldDisclaimer = oldDisclaimers.get(i);
                        // TextUtils.equals treats two nulls as equal. For example, an old
                        // directory with two accepted disclaimers whose second text has since
                        // changed jumps to next and keeps its default flag.
                        if ( !TextUtils.equals(newDisclaimer.getTitle(), oldDisclaimer.getTitle()) ||
                                !TextUtils.equals(newDisclaimer.getText(), oldDisclaimer.getText()) ) {
                            continue next;
                        }
                    }
                    // Reached only when every title and text matched in order.
                    directory.setDisclaimersAccepted(oldDirectory.isDisclaimersAccepted());
                }
            }
        }
    }

    /** return cached directories or fetch them if they do not exist or are empty **/
    private static DirectoryList getDirectoryList() {
        DirectoryList directories = ObjectStorage.load(DirectoryList.class);
        if ( directories == null ) {
            directories = fetchDirectories();
        }
        // if zero, means couldn't load directories from cache, so need info now
        if (directories == null || directories.size() == 0) {
            directories = fetchDirectories();
        }
        return directories;
    }

    /**
     * Returns search results for the specified search keywords.
     */
    private void searchByKeywords(final Intent intent) {
        String keywords = intent.getStringExtra(EXTRA_SERVICE_SEARCH_KEYWORDS);

        Location location = LocationUtils.getLastKnownLocation();
        if (location == null) {
            // A null location does not stop the search; it is passed on to getServices as is.
            Logger.info(TAG, "Location is null. Search by keywords will not consider user location");
        }

        List<Service> services = new ArrayList<Service>();
        // Not registered or offline still leads to a broadcast, with an empty list.
        if(isUserActivated() && isConnected()) {
            ServiceClient serviceClient = new ServiceClient(getPplConfig());
            services.addAll(serviceClient.getServices(location, keywords));
            attachDirectories(services);
        }
        Intent broadcastIntent = new Intent(ACTION_SERVICE_BY_KEYWORDS_FOUND);
        // ArrayList is Serializable; the cast selects the Serializable overload of putExtra.
        broadcastIntent.putExtra(EXTRA_SERVICE_LIST, (Serializable) services);
        sendBroadcast(broadcastIntent);
    }

    /** Fetches directories from PPL, preserves disclaimer acceptance status, and stores it **/
    private static DirectoryList fetchDirectories() {
        ServiceClient serviceClient = new ServiceClient(getPplConfig());
        List<Directory> directories = serviceClient.getDirectories();
        // Must run before store: it reads the old cached list, and storing first would replace it
        // and lose every acceptance flag.
        preserveDisclaimerAcceptance(directories);
        DirectoryList directoryList = new DirectoryList(directories);
        ObjectStorage.store(directoryList, DirectoryList.class);
        return directoryList;
    }

    /**
     * Returns whether a user account exists or not.
     *
     * @return whether a user account exists or not.
     */
    private static boolean isUserActivated() {
        return EprintAccounts.isRegistered(EprintApplication.getAppContext());
    }

    /**
     * Returns whether connected to a network or not.
     *
     * @return whether connected to a network or not.
     */
    private static boolean isConnected() {
        // Both must hold: the device is online and the cloud service is reachable.
        return NetworkConnectivity.isOnline(EprintApplication.getAppContext()) && NetworkConnectivity.isCloudServiceReachable(EprintApplication.getAppContext());
    }

    private static AuthAccount getPplConfig() {
        return EprintAccounts.getAccountStore(EprintApplication.getAppContext());
    }

    /**
     * Retrieves services near to the last known location.
     */
    private void findNearbyServices() {
        Location location = null;
        // Any failure while reading the location is treated the same as no location, which leads
        // to the not-found broadcast below.
        try {
            location = LocationUtils.getLastKnownLocation();
        } catch (Throwable t) {
        }
        if (location != null && isUserActivated() && isConnected()) {
            ServiceClient serviceClient = new ServiceClient(getPplConfig());
            List<Service> services = serviceClient.getServices(location);
            attachDirectories(services);
            // The list may be empty because attachDirectories removed every service without a
            // directory.
            if ( services.isEmpty() ) {
                Intent intent = new Intent("com.hpeprint.intent.action.PRINTER_NOT_FOUND");
                intent.addCategory("com.hpeprint.intent.category.PPL");
                sendBroadcast(intent);
            } else {
                // Receivers first get START_LISTING_PPL_SERVICES, then one PRINTER_FOUND per
                // service, all with the PPL category.
                Intent intent = new Intent("com.hpeprint.intent.action.START_LISTING_PPL_SERVICES");
                intent.addCategory("com.hpeprint.intent.category.PPL");
                sendBroadcast(intent);
                for (Service s : services) {
                    try {
                        intent = new Intent("org.ralvino.intent.action.PRINTER_FOUND");
                        intent.addCategory("com.hpeprint.intent.category.PPL");
                        intent.putExtras(s.getIntentBundle());
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        Logger.info(TAG, "Ignoring malformed PPL service: " + s.getDisplay(), e);
                    }
                }
            }
        } else {
            Logger.info(TAG, "Cannot retrieve nearby services");
            // Sent for a missing location, no account or no connection, so callers always get a
            // reply to FIND_PRINTER.
            Intent intent = new Intent("com.hpeprint.intent.action.PRINTER_NOT_FOUND");
            intent.addCategory("com.hpeprint.intent.category.PPL");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, SIMPLE_NAME + " destroyed");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        if (action == null) {
            Logger.error(TAG, SIMPLE_NAME + " started with no defined action. Quitting");
        } else {
            Logger.info(TAG, SIMPLE_NAME + " started with action " + action);
            if (action.equals("com.hpeprint.intent.action.FIND_SINGLE_PRINTER")) {
                findSinglePrinter(intent);
            } else if (action.equals(ACTION_FIND_SERVICE_BY_KEYWORDS)) {
                searchByKeywords(intent);
            } else if ( action.equals("com.hpeprint.intent.action.RESET_PRINTER_DATA") ) {
                // When registered and connected, directories are refetched with their acceptance
                // flags kept; otherwise the cache is deleted.
                if ( isUserActivated() && isConnected() ) {
                    resetDirectories();
                } else {
                    deleteCachedData();
                }
            } else if (action.equals("org.ralvino.intent.action.FIND_PRINTER")) {
                findNearbyServices();
            } else {
                // Every other action needs an account and a connection; only UPDATE_DIRECTORY does
                // anything, and other actions are ignored without a log.
                if (isUserActivated() && isConnected()) {
                    if(action.equals(ACTION_UPDATE_DIRECTORY)) {
                        acceptDisclaimers(intent);
                    }
                } else {
                    Logger.info(TAG, "User is not activated or not connected to the Internet. Quitting");
                }
            }
        }
    }

    /**
     * Supplies this service class to ServiceReceiver.
     */
    public static class Receiver extends ServiceReceiver {

        @Override
        protected Class<? extends android.app.Service> getServiceClass() {
            return PplDiscoveryService.class;
        }
    }
}
