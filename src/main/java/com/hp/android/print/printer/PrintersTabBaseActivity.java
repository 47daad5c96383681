/*
 * Shared base for the printer-list tabs. On resume it subscribes this activity to connectivity,
 * printer-manager and BLE updates, starts discovery for the subclass's print paths plus Wi-Fi
 * Direct, and registers an activation receiver; on pause it drops those subscriptions. Observed
 * events come in through update and pass through handleEvent, which forwards them to subclasses
 * via onPrinterEvent and showState. A tapped printer either opens the Wi-Fi Direct dialog, waits
 * for a local printer's capabilities behind a wait dialog, or becomes the current printer and
 * closes the screen. The paused flag, resumeDiscoveryPending and pendingLocalPrinterAddress carry
 * work across pause, resume and recreation.
 */
package com.hp.android.print.printer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.printer.discovery.BleDiscovery;
import com.hp.android.print.printer.discovery.p2p.ConnectionEvents;
import com.hp.android.print.printer.discovery.p2p.WifiDirectDialog;
import com.hp.android.print.printer.discovery.p2p.WifiP2pDiscovery;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.CombinedPrinterList;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrinterEvent;
import com.hp.android.print.printer.manager.PrinterFoundListener;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.EprintObserver;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.ConnectivityMonitor;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity for the printer tabs.
 *
 */
public abstract class PrintersTabBaseActivity extends Activity implements WifiDirectDialog.CompletionListener,
                                                                          EprintObserver {

    private static final String TAG = PrintersTabBaseActivity.class.getName();

    /**
     * Starts at PROGRESS_BAR; nothing in this class reassigns it.
     */
    protected PrinterListState currentState = PrinterListState.PROGRESS_BAR;

    /**
     * True until onResume and again from onPause. While it is true, item clicks are ignored, the
     * capabilities dialog is not dismissed, and a Wi-Fi reconnect only sets
     * resumeDiscoveryPending.
     */
    protected boolean paused = true;

    /**
     * The intent that started the activity. A non-Wi-Fi-Direct selection replaces its extras with
     * the chosen printer's bundle, and a click does nothing while it is null.
     */
    protected Intent launchIntent;

    /**
     * Set when a restart is wanted but cannot run yet, either because the activity is paused or
     * because the Wi-Fi Direct dialog is open; startDiscovery consumes it and calls
     * restartDiscovery.
     */
    protected boolean resumeDiscoveryPending = false;

    /**
     * Singleton fetched in onCreate; it holds the current printer and is observed between
     * startDiscovery and unregisterListeners.
     */
    private PrintersManager printerManager;

    /**
     * Singleton fetched in onCreate; it runs discovery and resolves local printers for
     * printerSelectListener.
     */
    private DiscoveryManager discoveryManager;

    /**
     * Wait dialog shown while a local printer's capabilities are being resolved. It is tagged
     * CapabilitiesDialog so it can be found again after the activity is recreated.
     */
    private DialogFragment capabilitiesDialog;

    /**
     * The activation receiver while it is registered; startDiscovery registers it and
     * unregisterListeners unregisters it.
     */
    private BroadcastReceiver activationReceiver;

    /**
     * URI string of the local printer whose capabilities are still pending, or null when nothing
     * is pending. Each new selection and each found printer clears it. It is saved in
     * onSaveInstanceState and restored in onCreate, so startDiscovery can send the request again.
     */
    private String pendingLocalPrinterAddress;

    /**
     * Handles a tap on a printer in the subclass's list, but only while the activity is resumed.
     */
    protected final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!paused) {
                // A view running an AlphaAnimation is not treated as a selection; only the list's
                // animation is cleared.
                if (view.getAnimation() == null || !(view.getAnimation() instanceof AlphaAnimation)) {
                    pendingLocalPrinterAddress = null;
                    Logger.info(TAG, "Selecting a new printer");
                    CombinedPrinter selectedPrinter = (CombinedPrinter) parent.getItemAtPosition(position);
                    if (selectedPrinter == null || launchIntent == null) {
                        return;
                    }

                    // For a Wi-Fi Direct printer, the current printer is cleared and discovery
                    // stops before the connection dialog opens. Listeners are dropped so no list
                    // events arrive while the dialog runs, and onComplete then either finishes or
                    // subscribes again.
                    if (selectedPrinter.getPrintPath() == PrintCategory.WIFIP2P) {
                        printerManager.setCurrentPrinter((CombinedPrinter) null);
                        discoveryManager.stopDiscovery();

                        // get(0) requires the printer to report at least one MAC address.
                        String macAddress = selectedPrinter.getMacAddress().get(0);

                        unregisterListeners();
                        WifiDirectDialog.show(PrintersTabBaseActivity.this,
                                               macAddress,
                                               null,
                                               new WifiDirectDialog.ListenerForwarder()
                        );

                        // Makes the next startDiscovery, from onComplete or onResume, restart the
                        // discovery stopped above.
                        resumeDiscoveryPending = true;
                        return;
                    } else {
                        // Any Wi-Fi Direct connection is dropped before a network or local printer
                        // is chosen.
                        EprintApplication.getWifiDirectManager().stopConnection();
                        // replaceExtras discards the original launch extras and keeps only the
                        // printer's bundle.
                        launchIntent.replaceExtras(selectedPrinter.getBundle());

                        // In the case of LOCAL printing and not having capabilities, we need to
                        // actually require the capabilities for this printer (unless it already has them).
                        if ((selectedPrinter.getPrintPath() == PrintCategory.LOCAL) &&
                            (selectedPrinter.getCapabilities() == null)) {
                            // The address is kept so the request can be repeated after a pause or
                            // recreation; printerSelectListener finishes the activity once
                            // discovery resolves the printer.
                            pendingLocalPrinterAddress = selectedPrinter.getPrinterUri().toString();
                            if (pendingLocalPrinterAddress != null) {
                                requestPrinterCapabilities(pendingLocalPrinterAddress);
                            }
                        } else {
                            // A printer that IntentUtils reports as unable to print is ignored,
                            // and the screen stays open.
                            if (IntentUtils.supportsPrinting(selectedPrinter)) {
                                Logger.info(TAG,
                                            "AllList -> selected hostname " + selectedPrinter.getNetName());
                                printerManager.setCurrentPrinter(selectedPrinter);
                                finish();
                            }
                        }
                    }
                }
                parent.clearAnimation();
            }
        }
    };

    /**
     * Result callback for findLocalPrinter. It records the resolved printer as current and clears
     * the pending address. It closes the wait dialog only when the activity is resumed, then
     * finishes unless the activity is already finishing.
     */
    private final PrinterFoundListener printerSelectListener = new PrinterFoundListener() {
        @Override
        public void onPrinterFound(CombinedPrinter printer) {

            Logger.info(TAG, "AllList -> selected hostname " + printer.getNetName());
            pendingLocalPrinterAddress = null;
            printerManager.setCurrentPrinter(printer);

            // Dismiss the capabilities dialog if it was visible.
            if (!paused && capabilitiesDialog != null) {
                capabilitiesDialog.dismiss();
                capabilitiesDialog = null;
            }

            if (!isFinishing()) {
                finish();
            }
        }
    };

    /**
     * Reuses a dialog it already holds, or one found by tag after recreation, so repeated calls
     * from startDiscovery show at most one wait dialog. It then asks discovery to resolve the
     * printer and routes the result to printerSelectListener.
     */
    private void requestPrinterCapabilities(final String printerAddress) {

        if (capabilitiesDialog == null) {
            capabilitiesDialog = (DialogFragment) getFragmentManager().findFragmentByTag("CapabilitiesDialog");
            if (capabilitiesDialog == null) {
                // Show a modal dialog indicating we are waiting for printer's capabilities.
                capabilitiesDialog = DialogUtils.createWaitDialogFragment(R.string.cPleaseWait, R.string.cWaitingPrinter);
                capabilitiesDialog.show(getFragmentManager(), "CapabilitiesDialog");
            }
        }

        discoveryManager.findLocalPrinter(printerAddress, false, printerSelectListener);
    }

    /**
     * Subscribes everything that unregisterListeners later removes. Wi-Fi Direct discovery is
     * marked suspended before it starts, and unregisterListeners clears that flag. Afterwards it
     * replays a deferred restart and any pending capabilities request.
     */
    private void startDiscovery() {
        ConnectivityMonitor.getInstance().addObserver(this);
        printerManager.addObserver(this);
        discoveryManager.startDiscoveryForPaths(this, getPrintPaths(), true);
        registerActivationReceiver();
        BleDiscovery.getInstance().addObserver(this);
        WifiP2pDiscovery wfd = EprintApplication.getWifiDirectManager();
        wfd.setSuspended(true);
        wfd.startDiscovery();

        if (resumeDiscoveryPending) {
            resumeDiscoveryPending = false;
            restartDiscovery();
        }

        // Resume local printer capabilities discovery (if needed).
        if (pendingLocalPrinterAddress != null) {
            Logger.info(TAG, "Restart resolving local printer capabilities");
            requestPrinterCapabilities(pendingLocalPrinterAddress);
        }
    }

    /**
     * Handles each event type in turn. PRINTER_LIST_CHANGED is forwarded and shows LIST.
     * DISCOVERY_FINISHED is forwarded, then shows LIST if discovery is still running; otherwise it
     * checks the payload list. The status, search and printer-changed events are only logged, and
     * BLE_UPDATE also calls onBleUpdate.
     */
    private void handleEvent(PrinterEvent printerEvent) {
        Object object = printerEvent.payload;
        switch (printerEvent.type) {
            case PRINTER_STATUS_CHANGED:
                PrinterStatus status = (PrinterStatus) object;
                Logger.info(TAG, "update printer status is " + status);
                break;

            case PRINTER_SEARCH:
                Logger.info(TAG, "update searching for printer");
                break;

            case PRINTER_LIST_CHANGED:
                onPrinterEvent(printerEvent);
                showState(PrinterListState.LIST);
                break;

            case DISCOVERY_FINISHED:
                onPrinterEvent(printerEvent);
                if (discoveryManager.isDiscoveryRunning()) {
                    showState(PrinterListState.LIST);
                } else {
                    // The DISCOVERY_FINISHED payload is a CombinedPrinterList. An empty list goes
                    // through showEmptyState to NOT_ACTIVATED or EMPTY_LIST; a non-empty one shows
                    // DISCOVERY_FINISHED.
                    CombinedPrinterList printers = (CombinedPrinterList) printerEvent.payload;
                    if (printers.getPrinters().isEmpty()) {
                        showEmptyState();
                    } else {
                        showState(PrinterListState.DISCOVERY_FINISHED);
                    }
                }
                break;

            case PRINTER_CHANGED:
                Logger.info(TAG, "update new printer is " + printerManager.getCurrentPrinter());
                break;

            case BLE_UPDATE:
                Logger.info(TAG, "::printerUpdate:BLE_UPDATE:Refreshing list");
                onBleUpdate();

            default:
                Logger.info(TAG, "update received unknown message");
                break;
        }
    }

    protected abstract void onBleUpdate();

    /**
     * Listens for the activation-completed broadcast so that discovery restarts once the account
     * is activated.
     */
    private void registerActivationReceiver() {
        Logger.info(TAG, "::registerActivationCompletedReceiver");
        // Registered once until unregisterListeners unregisters it.
        if (activationReceiver == null) {
            activationReceiver = new ActivationReceiver();
            registerReceiver(activationReceiver, new IntentFilter("com.hpeprint.intent.action.ACTIVATION_COMPLETED"));
        }
    }

    /**
     * Called from onPause and just before the Wi-Fi Direct dialog opens. Removing
     * printerSelectListener means a capabilities result is not delivered while the activity is
     * paused; startDiscovery issues the request again from pendingLocalPrinterAddress.
     */
    private void unregisterListeners() {
        // Printer events
        printerManager.deleteObserver(this);

        // Discovery changes.
        discoveryManager.deleteObserver(this);

        // Update notifications from ble discovery.
        BleDiscovery.getInstance().deleteObserver(this);

        // Local printer resolution for discovery.
        discoveryManager.removeListener(printerSelectListener);

        // Connectivity change notifications.
        ConnectivityMonitor.getInstance().deleteObserver(this);

        // WiFi Direct.
        EprintApplication.getWifiDirectManager().setSuspended(false);

        // Activation completed notifications.
        if (activationReceiver != null) {
            unregisterReceiver(activationReceiver);
            activationReceiver = null;
        }
    }

    /***************************************************
     *  Callback overrides
     ***************************************************/

    @Override
    public void onComplete(@NonNull WifiDirectDialog dialog, @Nullable CombinedPrinter printer,
            @Nullable ConnectionEvents.ConnectionEvent event) {
        // A connected printer ends the screen with RESULT_OK. Otherwise the subscriptions dropped
        // when the dialog opened are restored and printer discovery starts again.
        if (printer != null) {
            Logger.error(TAG, "WiFi Direct: printer is connected");
            setResult(RESULT_OK);
            finish();
        } else {
            Logger.error(TAG, "WiFi Direct: printer is not connected, resuming");
            startDiscovery();
            startPrinterDiscovery();
        }
    }

    /***************************************************
     *  Abstract methods to be implemented by sub-classes
     ***************************************************/

    protected abstract PrintCategory[] getPrintPaths();

    /**
     * Forwards printer and discovery events from the base class to sub-classes.
     * @param printerEvent The printer or discovery event
     */
    protected abstract void onPrinterEvent(PrinterEvent printerEvent);

    protected abstract PrinterListState getCurrentState();

    protected abstract void onRefresh();

    /**
     * Shows the screen for the given state
     */
    protected abstract void showState(PrinterListState nextState);

    /***************************************************
     *  Common discovery helper methods
     ***************************************************/

    protected synchronized void restartDiscovery() {
        // Stops a running pass first so startPrinterDiscovery begins a fresh one; both methods
        // lock on this activity.
        if (discoveryManager.isDiscoveryRunning()) {
            discoveryManager.stopDiscovery();
        }
        startPrinterDiscovery();
    }

    protected synchronized void startPrinterDiscovery() {
        discoveryManager.startPrinterDiscovery();
    }

    /***************************************************
     * Common protected helper methods
     ***************************************************/

    protected boolean isAuthenticated() {
        return EprintAccounts.isRegistered(this);
    }

    /**
     * A user without a registered account sees NOT_ACTIVATED instead of EMPTY_LIST.
     */
    void showEmptyState() {
        if (!isAuthenticated()) {
            showState(PrinterListState.NOT_ACTIVATED);
        } else {
            showState(PrinterListState.EMPTY_LIST);
        }
    }

    /***************************************************
     *  EprintObserver methods
     ***************************************************/

    @Override
    public void update(EprintObservable observable, Object arg) {
        // Connectivity updates act only on Wi-Fi changes while NFC is idle. A disconnect shows the
        // empty state, and a reconnect restarts discovery at once or defers it to the next resume.
        if (arg != null && observable instanceof ConnectivityMonitor) {
            ConnectivityMonitor.ConnectionUpdate update = (ConnectivityMonitor.ConnectionUpdate) arg;
            Logger.info(TAG, "update connectivity is " + update.connected);
            if (!NfcHelper.isNfcPerformingTask() && update.connectionType == ConnectivityMonitor.ConnectionType.Wifi) {
                if (!update.connected) {
                    showEmptyState();
                } else if (paused) {
                    resumeDiscoveryPending = true;
                } else {
                    restartDiscovery();
                }
            }
        }

        // Printer events from any observed source go to handleEvent.
        if (arg != null && arg instanceof PrinterEvent) {
            PrinterEvent printerEvent = (PrinterEvent) arg;
            handleEvent(printerEvent);
        }
    }

    /***************************************************
     * Activity life-cycle methods
     ***************************************************/
    @Override
    protected void attachBaseContext(final Context context) {
        // Wraps the context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogUtils.initialize(this);

        launchIntent = getIntent();
        printerManager = PrintersManager.getInstance();
        discoveryManager = DiscoveryManager.getInstance();

        initView();

        // Restores the pending address so that onResume's startDiscovery asks for the capabilities
        // again.
        if (savedInstanceState != null) {
            pendingLocalPrinterAddress = savedInstanceState.getString(TAG + "-PendingLocalPrinterAddress");
        }
    }

    protected abstract void initView();

    @Override
    protected void onDestroy() {
        // Discovery is stopped here and not in onPause, so onPause only drops the subscriptions.
        discoveryManager.stopDiscovery();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Set before unregistering, so clicks and dialog dismissal stop at once.
        paused = true;
        unregisterListeners();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        // If the Wi-Fi Direct dialog is still present, for example after recreation, discovery
        // stays off; the dialog's onComplete starts it instead.
        if (WifiDirectDialog.findFragment(this) == null) {
            startDiscovery();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save pending printer resolution address if any.
        if (pendingLocalPrinterAddress != null) {
            // Read back in onCreate under the same TAG-based key.
            outState.putString(TAG + "-PendingLocalPrinterAddress", pendingLocalPrinterAddress);
        }
    }

    /***************************************************
     * Private classes
     ***************************************************/

    private final class ActivationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs whenever the activation broadcast arrives while registered, that is, between
            // startDiscovery and unregisterListeners.
            Logger.info(TAG, "User has activated to ePrint. Re-starting printer/service discovery again.");
            restartDiscovery();
        }
    }

}
