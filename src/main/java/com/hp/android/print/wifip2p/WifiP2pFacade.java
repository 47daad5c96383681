/*
 * Drives a Wi-Fi Direct printer connection from the UI side. It sends CONNECT, DISCONNECT and
 * STOP_DISCOVERY intents to a service and manages a connecting dialog, all through static state.
 * connect stores the activity and a bundle holding printer model, network name and NFC password,
 * may show the dialog, then sendConnect starts the service and raises the connecting flag. Showing
 * the dialog registers a printer-not-found receiver on that activity, and dismissing the dialog
 * unregisters it. requestRetry resends the stored bundle, so it depends on connect having run
 * first.
 */
package com.hp.android.print.wifip2p;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.listener.OnPrinterSelectedListener;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrinterRegistry;
import com.hp.android.print.printer.manager.PrinterSearchCallback;
import com.hp.android.print.printer.manager.PrinterSearchManager;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Logger;

/**
 * @ingroup wifip2p
 *
 * @brief The class contains utility methods related to WiFi P2P printing
 *
 */
public class WifiP2pFacade {
    private static final String className = WifiP2pFacade.class.getName();
    private static final String simpleName = WifiP2pFacade.class.getSimpleName();
    /**
     * Receiver callbacks for the not-found broadcast run on this looper's thread, the main thread,
     * where the connecting dialog is shown and dismissed.
     */
    private static final Looper looper = Looper.getMainLooper();
    /**
     * Read once at class load; if it is null, every method that sends an intent logs an error and
     * sends nothing.
     */
    private static Context appContext = EprintApplication.getAppContext();
    /**
     * Set by sendConnect and cleared by disconnectFromNetwork, so one connection attempt produces
     * at most one DISCONNECT intent.
     */
    private static boolean connecting = false;
    private static ConnectingDialog connectingDialog = null;
    private static Activity activity = null;
    private static DialogInterface.OnDismissListener dismissListener = null;
    private static OnPrinterSelectedListener printerSelectedListener = null;
    private static IntentFilter notFoundFilter = null;
    private static PrinterNotFoundReceiver notFoundReceiver = null;
    /**
     * Built by connect and changed in place by requestRetry; its extras are copied into each
     * CONNECT intent.
     */
    private static Bundle connectBundle = null;

    public WifiP2pFacade() {
        Logger.debug(className, "::WifiP2pFacade");
    }

    public static void stopDiscovery() {
        Logger.debug(className, "::requestStopDiscovery");
        if (appContext == null) {
            Logger.error(className, String.format(
                "Unexpected values: activity=%s", appContext
            ));
        } else {
            Intent stopDiscoveryIntent = new Intent("com.hpeprint.intent.action.STOP_DISCOVERY");
            stopDiscoveryIntent.addCategory("com.hpeprint.intent.category.WIFIP2P");
            IntentUtils.prepareIntent(stopDiscoveryIntent);
            appContext.startService(stopDiscoveryIntent);
        }
    }

    public static void connect(Activity mActivity, String mPrinterModel,
        String mPrinterSsid, String mNfcPassword, boolean showConnectingDialog, boolean mNewConnection) {
        Logger.debug(className, "::requestConnect");
        // A receiver may still be registered on the previous activity. It must be unregistered
        // through that same context before the field is replaced, or the old registration could no
        // longer be reached.
        if (activity != null) {
            unregisterNotFoundReceiver();
        }
        activity = mActivity;
        connectBundle = new Bundle();
        connectBundle.putString("org.ralvino.intent.extra.PRINTER_MODEL", mPrinterModel);
        connectBundle.putString("org.ralvino.intent.extra.PRINTER_NET_NAME", mPrinterSsid);
        connectBundle.putString("com.hpeprint.intent.extra.NFC_PASSWORD", mNfcPassword);
        // The dialog needs an activity to attach to; with a null activity only the CONNECT intent
        // is sent.
        if (showConnectingDialog && activity != null) {
            showConnectingDialog();
        }
        sendConnect();
    }

    public static void setOnDismissListener(DialogInterface.OnDismissListener connectingDialogDismissListener) {
        Logger.debug(className, "::setOnDismissListener");
        dismissListener = connectingDialogDismissListener;
    }

    public static void setOnPrinterSelectedListener(OnPrinterSelectedListener onPrinterSelectedListener) {
        Logger.debug(className, "::setOnPrinterSelectedListener");
        printerSelectedListener = onPrinterSelectedListener;
    }

    public static synchronized void showConnectingDialog() {
        Logger.debug(className, "::showConnectingDialog");
        if (activity == null) {
            Logger.error(className, "Invalid activity");
        } else {
            // The receiver is registered at most once, so a second call makes a new dialog but
            // keeps the existing registration.
            if (notFoundReceiver == null) {
                Logger.debug(className, "Registering printer not found filter");
                notFoundFilter = new IntentFilter("com.hpeprint.intent.action.PRINTER_NOT_FOUND");
                notFoundFilter.addCategory("com.hpeprint.intent.category.WIFIP2P");
                notFoundReceiver = new PrinterNotFoundReceiver();
                // Passing a main-looper Handler makes onReceive run on the UI thread, where
                // showRetry may touch the dialog.
                activity.registerReceiver(notFoundReceiver, notFoundFilter, null, new Handler(looper));
            }
            connectingDialog = new ConnectingDialog();
            // On dismissal the facade first unregisters the receiver and clears its own dialog
            // field, then forwards the event to any external listener.
            connectingDialog.setup(activity, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissConnectingDialog();
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                }
            });
            connectingDialog.show(activity.getFragmentManager(), "WIFI_P2P_Connecting_Dialog");
        }
    }

    public static synchronized void dismissConnectingDialog() {
        Logger.debug(className, "::dismissConnectingDialog");
        if (activity == null) {
            Logger.error(className, "::dismissConnectingDialog:Invalid activity");
        } else {
            // The receiver is unregistered first, so a late not-found broadcast cannot call
            // showRetry on a dialog that is being torn down.
            unregisterNotFoundReceiver();
            if (connectingDialog != null) {
                // Dismissal is only attempted while the fragment is attached, and the state-loss
                // variant lets it run after the activity has saved state. The field is cleared
                // either way, so isConnectingDialogShown reports false afterwards.
                if (connectingDialog.isAdded()) {
                    Logger.debug(className, "::dismissConnectingDialog:Dismissing allowing state loss");
                    connectingDialog.dismissAllowingStateLoss();
                }
                Logger.debug(className, "::dismissConnectingDialog:Nullifying connection dialog");
                connectingDialog = null;
            }
        }
    }

    public static void requestRetry() {
        Logger.debug(className, "::requestRetry");
        // A retry drops the NFC password and sets the retry extra, so the next CONNECT carries
        // only the model, the network name and that extra.
        connectBundle.remove("com.hpeprint.intent.extra.NFC_PASSWORD");
        connectBundle.putBoolean("com.hpeprint.intent.extra.WIFIP2P_RETRY", true);
        sendConnect();
    }

    public static boolean isConnectingDialogShown(){
        return (connectingDialog != null);
    }

    public static void cancelExecution() {
        Logger.debug(className, "::cancelExecution");
        // Sends a disconnect only if a connect is pending, then reports the cancellation to the
        // selection listener as an error.
        disconnectFromNetwork();
        if (printerSelectedListener != null) {
            printerSelectedListener.onError(new Exception("The user dismiss the switching process"));
        }
    }

    public static boolean disconnectFromNetwork() {
        Logger.debug(className, "::disconnectFromNetwork");
        if (connecting) {
            connecting = false;
            requestDisconnect();
        }
        // The result is true whether or not a disconnect was sent.
        return true;
    }

    public static void requestDisconnect() {
        Logger.debug(className, "::requestDisconnect");
        if (appContext == null) {
            Logger.error(className, "Unexpected nContext="+appContext);
        } else {
            Intent disconnectIntent = new Intent("com.hpeprint.intent.action.DISCONNECT");
            disconnectIntent.addCategory("com.hpeprint.intent.category.WIFIP2P");
            IntentUtils.prepareIntent(disconnectIntent);
            appContext.startService(disconnectIntent);
        }
    }

    private static void sendConnect() {
        Logger.debug(className, "::sendConnect");
        // connectBundle is null until connect has run, so a requestRetry before any connect ends
        // here with only an error log.
        if (appContext == null || connectBundle == null) {
            Logger.error(className, String.format(
                "Unexpected values: activity=%s, mBundle=%s", appContext, connectBundle
            ));
        } else {
            connecting = true;
            Intent connectIntent = new Intent("com.hpeprint.intent.action.CONNECT");
            connectIntent.addCategory("com.hpeprint.intent.category.WIFIP2P");
            connectIntent.putExtras(connectBundle);
            IntentUtils.prepareIntent(connectIntent);
            appContext.startService(connectIntent);
        }
    }

    public static boolean isConnectingDialogVisible() {
        // Unlike isConnectingDialogShown, which only checks that a dialog object exists, this asks
        // the fragment whether it is actually visible.
        return (connectingDialog == null ? false : connectingDialog.isVisible());
    }

    protected static class PrinterNotFoundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(className, "::PrinterNotFoundReceiver:onReceive");
            // With a live P2P link and connection info, the not-found report is answered with a
            // direct search, and any printer it finds is added to the registry. Without a link,
            // the dialog switches to its retry view.
            if (WifiP2pStatus.isConnected() && WifiP2pStatus.getConnectionInfo() != null) {
                Logger.debug(className, "Retrying to find the printer");
                PrinterSearchCallback findPrinterListener = new PrinterSearchCallback() {
                    @Override
                    public void onPrinterFound(CombinedPrinter combinedPrinter) {
                        PrinterRegistry.getInstance().addPrinter(combinedPrinter);
                    }
                };
                // The search targets a fixed address instead of waiting for discovery.
                PrinterSearchManager.getInstance().findPrinter("192.168.223.1", true, findPrinterListener);
            } else if (activity != null && connectingDialog != null && !connectingDialog.isRetryDisplayed()) {
                Logger.debug(className, "Requesting retry dialog");
                connectingDialog.showRetry();
            }
        }
    }

    private static void unregisterNotFoundReceiver() {
        if (notFoundReceiver != null) {
            Logger.debug(className, "Un-Registering printer not found filter");
            // The receiver is only registered while activity is non-null, and connect unregisters
            // it before replacing activity, so activity here is still the context that registered
            // it.
            activity.unregisterReceiver(notFoundReceiver);
            notFoundReceiver = null;
            notFoundFilter = null;
        }
    }
}
