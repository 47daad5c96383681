package com.hp.android.print.printer;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.ServiceReceiver;
import com.hp.android.print.auth.EPrintAccountManager;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.NetworkUtils;
import com.hp.android.print.utils.StorageManager;
import com.hp.android.print.utils.UiUtils;
import com.hp.eprint.cloud.data.printer.CloudPrinter;
import com.hp.eprint.cloud.data.printer.CloudPrinterList;
import com.hp.eprint.cloud.api.PrinterService;
import com.hp.eprint.remote.RemoteClientInfo;

import java.util.List;

/**
 * A service for discovering cloud printers on the current account
 * 
 * Currently the basic operation of the service is two-fold. We discover all printers
 * associated with the account, and we filter down to a subset of those that have been
 * manually added to the account. 
 *
 */
public class CloudDiscoveryService extends IntentService {
  private static final String TAG = CloudDiscoveryService.class
      .getName();

  /**
   * The cached cloud printer list counts as fresh for 15 minutes: 15 * 60 * 1000 = 900000 ms.
   */
  private static final long SYNC_DATA_REFRESH_MS = 15 * 60 * 1000;
  private static final String KEY_PREF_SYNC_DATA_TIMESTAMP = "PREF_SYNC_DATA_TIMESTAMP";

  private static final String NAME = CloudDiscoveryService.class
      .getSimpleName();
  private static final String PREFIX = CloudDiscoveryService.class
      .getPackage().getName();
  public static final String ACTION_SYNC_DATA_IF_NEEDED = PREFIX
      + ".action.SYNC_DATA_IF_NEEDED";

  public CloudDiscoveryService() {
    super(TAG);
  }

  /**
   * The FIND_SUGGESTED_PRINTER, RESET_PRINTER_DATA and FIND_PRINTER actions run whether or not the
   * account is activated and the device is online. Those paths check for themselves where they
   * need to, and some still broadcast PRINTER_NOT_FOUND so that listeners get an answer.
   * syncDataIfNeeded contacts the server only when the account is activated and the device is
   * online.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Log.d(TAG, "::onHandleIntent");
    final String action = intent.getAction();
    if (action == null) {
      Log.w(TAG, NAME + " started with no defined action. Quitting");
      return;
    }

    Log.d(TAG, NAME + " started with action " + action);
    if (action.equals("com.hpeprint.intent.action.FIND_SUGGESTED_PRINTER")) {
      if (isActivated() && isConnected())
        syncDataIfNeeded();
      findSuggestedPrinter();
      return;
    }

    if (action.equals("com.hpeprint.intent.action.RESET_PRINTER_DATA")) {
      resetPrinterData();
      return;
    }

    if (action.equals("org.ralvino.intent.action.FIND_PRINTER")) {
      if (isActivated() && isConnected())
        syncDataIfNeeded();
      findPrinters();
     return;
    }
    
    if (action.equals("com.hpeprint.intent.action.ACTIVATION_COMPLETED")) {
        // A saved timestamp of 0 makes the next syncDataIfNeeded fetch straight away, so a newly
        // activated account gets its printer list.
        resetSyncDataTimestamp();
        return;
    }
    
    if (isActivated() && isConnected()) {
        // Publish the selected printer from our stored list
        if (action.equals("com.hpeprint.intent.action.FIND_SINGLE_PRINTER")) {
            syncDataIfNeeded();
            findSinglePrinter(intent);
            return;
        }
        if (action.equals(ACTION_SYNC_DATA_IF_NEEDED)) {
            syncDataIfNeeded();
            return;
        }
    } else {
        Log.d(TAG, "User is not activated or not connected to the Internet. Quitting");
        return;
    }
}

  private void findSuggestedPrinter() {
    Log.d(TAG, "::findSuggestedPrinter");

    if (isActivated() && isConnected()) {

      // Manually added printers are preferred. A suggestion is flagged as manually added only when
      // it comes from that list.
      CloudPrinterList addedPrinters = getAddedPrinterList().getCloudPrinterList();

      if (addedPrinters.size() > 0) {
        // Include only the first one in the list (if more than one exists),
        // since this is only used to suggest the best option in the Select
        // Printer
        // Dialog. It's not a list that needs to show them all.
        CloudPrinter printer = addedPrinters.get(0);
        Bundle printerBundle = printer.getIntentBundle();
        publishPrinter(printer, printerBundle,
                "com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND", true);
      } else {
        // Last resort, look for all printers accessible via the given account.
        CloudPrinterList printers = getPrinterList();

        if (printers.size() > 0) {
          // Use the first one in the list
          CloudPrinter printer = printers.get(0);
          Bundle printerBundle = printer.getIntentBundle();
          publishPrinter(printer, printerBundle,
                  "com.hpeprint.intent.action.SUGGESTED_PRINTER_FOUND", false);
        } else {
          // Every path ends in exactly one broadcast, so listeners waiting for a suggestion always
          // get an answer.
          publishPrinter(null, null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND",
              false);
        }
      }
    } else {
      Log.d(TAG, "User is not activated or not connected to the Internet.");
      publishPrinter(null, null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND", false);
    }
  }

  private static void resetPrinterData() {
    Log.d(TAG, "::resetPrinterData");

    // The cache is deleted even when offline or not activated. In that case the next
    // getPrinterList call that runs online fetches again.
    deleteCachedData();

    if (isConnected() && isActivated()) {
      fetchPrinterList();
      updateSyncDataTimestamp(System.currentTimeMillis());
    }
  }

  private static void deleteCachedData() {
    Log.d(TAG, "::deleteCachedData");

    StorageManager.delete(CloudPrinterList.class);
  }

  private void findPrinters() {
    Log.d(TAG, "::findPrinters");

    if (!isActivated() || !isConnected()) {
      Log.d(TAG, "User is not activated or not connected to the Internet.");
      publishPrinter(null, null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND",
          false);
      return;
    }

    CloudPrinterList addedPrinters = getAddedPrinterList().getCloudPrinterList();
    CloudPrinterList printers = getPrinterList();

    if (printers.size() <= 0 && addedPrinters.size() <= 0) {
        publishPrinter(null, null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND",
                false);

      return;
    }
    // An added printer is published only if it can still be reached through the account list or
    // open discovery. The second check may make a network call for each added printer.
    if (addedPrinters.size() > 0) {
      for (CloudPrinter printer : addedPrinters) {
        // We want to validate the added printer against what is in the account.
        // Only publish the added printer if it is here.
        if (getPrinterFromAccount(printer.getEmailAddress()) != null
            || getOpenPrinter(printer.getEmailAddress()) != null) {
          Bundle printerBundle = printer.getIntentBundle();
          publishPrinter(printer, printerBundle, "org.ralvino.intent.action.PRINTER_FOUND", true);
        }        
      }
    }
    // Added printers that are also in the account are published twice, once flagged as manually
    // added and once not. The receiving adapter merges them and keeps the flag.
    if (printers.size() > 0) {
      for (CloudPrinter printer : printers) {
        Bundle printerBundle = printer.getIntentBundle();
        publishPrinter(printer, printerBundle, "org.ralvino.intent.action.PRINTER_FOUND", false);
      }
    }
  }

  private static void resetSyncDataTimestamp() {
      Log.d(TAG, "::resetSyncDataTimestamp");

      updateSyncDataTimestamp(0);
  }

  /**
   * Looks up the printer whose address is given in the intent and publishes it,
   * or publishes that no printer was found.
   */
  private void findSinglePrinter(Intent intent) {
    Log.d(TAG, "::findSinglePrinter");

    // 1) Read the selected printer's address from the intent.
    String selectedPrinter = intent
        .getStringExtra("com.hpeprint.intent.extra.PRINTER_ADDRESS");
    // 2) Look it up among the account's printers, then among open printers.
    CloudPrinter cloudPrinter = getPrinterFromAccount(selectedPrinter);

    // When the account has no match, open discovery over the network is tried next. A null address
    // finds nothing in the account list.
    if (cloudPrinter == null)
        cloudPrinter = getOpenPrinter(selectedPrinter);

    if (cloudPrinter != null) {
      Bundle printerBundle = cloudPrinter.getIntentBundle();
      publishPrinter(cloudPrinter, printerBundle,
              "com.hpeprint.intent.action.SINGLE_PRINTER_FOUND", false);
    }

    else {
      publishPrinter(null, null, "com.hpeprint.intent.action.PRINTER_NOT_FOUND",
          false);
    }
  }

  private CloudPrinter getOpenPrinter(String emailAddress) {
      PrinterService printerDiscovery = 
          new PrinterService(getClientInfo());
      return printerDiscovery.getPrinterByEmail(emailAddress);
  }
  
  private CloudPrinter
      getPrinterFromAccount(String emailAddress) {
    CloudPrinter cloudPrinter = null;

    // Now we have the current selected printer, get from the account.
    CloudPrinterList printers = getPrinterList();

    // Walk the entire list of account printers to find the printer that
    // matches the selected printer.
    for (CloudPrinter printer : printers) {
      // The list entry's address is used as the receiver of equals, so a null emailAddress only
      // yields no match. A printer with a null address in the list would throw.
      if (printer.getEmailAddress().equals(emailAddress)) {
        cloudPrinter = printer;
        break;
      }
    }
    return cloudPrinter;
  }

  private static void syncDataIfNeeded() {
    Log.d(TAG, "::syncDataIfNeeded");

    // check if time to pull the full printer list
    long syncTimestamp = getPreferences().getLong(
        KEY_PREF_SYNC_DATA_TIMESTAMP, 0);
    long now = System.currentTimeMillis();

    // A saved value of 0 always forces a sync. So does an age over 900000 ms, or a clock set back
    // far enough that now minus the saved time goes negative... no, a negative difference counts
    // as fresh.
    if (syncTimestamp != 0
        && ((now - syncTimestamp) <= SYNC_DATA_REFRESH_MS)) {
      Log.d(TAG, "No Cloud printer data sync needed");
    } else {
      Log.d(TAG, "Syncing Cloud printer list with server");
      fetchPrinterList();
      // The timestamp is saved only after the fetch returns, so a fetch that throws leaves the
      // next call still due to sync.
      updateSyncDataTimestamp(now);
    }
  }

  private static SharedPreferences getPreferences() {
    Log.d(TAG, "::getPreferences");

    return EprintApplication.getPreferences();
  }

  private static AddedPrinterList getAddedPrinterList() {
    Log.d(TAG, "::getAddedPrinterList");
    AddedPrinterList addedPrinters = StorageManager
        .retrieve(AddedPrinterList.class);

    if (addedPrinters == null) {
        addedPrinters = new AddedPrinterList();
    }

    return addedPrinters;
  }

  private static CloudPrinterList getPrinterList() {
    Log.d(TAG, "::getPrinterList");
    CloudPrinterList printerList;
    Context context = EprintApplication.getAppContext();

    if (NetworkUtils.isConnectedToInternet(context)) {
      printerList = StorageManager
          .retrieve(CloudPrinterList.class);

      // An empty cache counts the same as no cache, so an account with no printers triggers a
      // server fetch on every lookup.
      if (printerList == null || printerList.size() == 0) {
        Log.d(
            TAG,
                "Cached printer list is null or has no items. Fetching from Cloud");
        printerList = fetchPrinterList();
      } else {
        Log.d(TAG, "Returning printer list with " +
                printerList.size() + " items");
      }
    } else {
      // When offline, an empty list is returned without touching the cache.
      printerList = new CloudPrinterList();
    }

    return printerList;
  }

  private static CloudPrinterList fetchPrinterList() {
    Log.d(TAG, "::fetchPrinterList");

    PrinterService printerDiscovery = new PrinterService(
        getClientInfo());
    List<CloudPrinter> printerList = printerDiscovery.getPrinters(true);

    // safe place to do heavy lifting (device i/o) on background thread
    CloudPrinterList linkedPrinterList = new CloudPrinterList(printerList);

    // The fetched list is persisted even when it is empty.
    StorageManager.persist(linkedPrinterList,
        CloudPrinterList.class);

    return linkedPrinterList;
  }

  private static void updateSyncDataTimestamp(long value) {
    Log.d(TAG, "::updateSyncDataTimestamp");

    SharedPreferences.Editor e = getPreferences().edit();
    e.putLong(KEY_PREF_SYNC_DATA_TIMESTAMP, value);
    // commit writes the preference synchronously, which suits this worker thread and makes sure
    // the next intent sees the new value.
    e.commit();
  }

  private static boolean isActivated() {
    Log.d(TAG, "::isActivated");

    return EPrintAccountManager.isDefaultAccountRegistered(EprintApplication
        .getAppContext());
  }

  private static boolean isConnected() {
    Log.d(TAG, "::isConnected");

    return NetworkUtils
        .isConnectedAndNotWirelessDirect(EprintApplication.getAppContext());
  }

  private static RemoteClientInfo getClientInfo() {
    Log.d(TAG, "::getClientInfo");

    return EPrintAccountManager.getDefaultAccount(EprintApplication
        .getAppContext());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "::onDestroy");
  }

  /**
   * Publishes a cloud printer (or null) in the form of an {@code Intent}.
   * 
   * @param printer
   *          A valid {@code CloudPrinter}, or null.
   * @param action
   *          The {@code Intent} action to use.
   */
  private void publishPrinter(CloudPrinter printer,
          Bundle printerBundle, String action, boolean addedPrinter) {
    Log.d(TAG, "::publishPrinter");

    Intent publishPrinter = new Intent(action);

    // Only the FOUND and NOT_FOUND broadcasts carry the CLOUD category. Suggested and single
    // results go out without it.
    if (action.equals("org.ralvino.intent.action.PRINTER_FOUND")
        || action.equals("com.hpeprint.intent.action.PRINTER_NOT_FOUND")) {
      publishPrinter.addCategory("com.hpeprint.intent.category.CLOUD");
    }
    if (printerBundle != null) {
      Log.d(TAG, "Publishing "
              + printerBundle.getString("org.ralvino.intent.extra.PRINTER_MODEL") + "/"
              + printerBundle.getString("org.ralvino.intent.extra.PRINTER_NET_NAME") + " as "
              + printerBundle.getString("com.hpeprint.intent.extra.PRINTER_STATUS")
              + " with action " + action + " and traits " +
              printerBundle.getInt("org.ralvino.intent.extra.PRINTER_TRAITS", 0));
      if (addedPrinter) {
            // This changes the caller's bundle in place. getIntentBundle is called again for each
            // publish.
            printerBundle.putBoolean("com.hpeprint.intent.extra.PRINTER_MANUALLY_ADDED", true);
      }
      publishPrinter.putExtras(printerBundle);
    } else {
      Log.d(TAG, "Publishing null printer with action " + action);
    }
    Log.d(TAG, "Discovery broadcasting: " + action + ", " + UiUtils.bundleToString(publishPrinter.getExtras()) + ", " + printer);
    sendBroadcast(publishPrinter);
  }

  public static class Receiver extends ServiceReceiver {
    @Override
    protected Class<? extends Service> getServiceClass() {
      Log.d(TAG, "::Receiver:getServiceClass");
      return CloudDiscoveryService.class;
    }
  }
}
