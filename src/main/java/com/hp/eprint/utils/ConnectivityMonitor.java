/*
 * Turns system broadcasts about Wi-Fi state, general connectivity and this device's Wi-Fi Direct
 * status into ConnectionUpdate notifications for observers. The first getInstance builds a single
 * instance, which registers three receivers on the application context. Each receiver works out
 * whether Wi-Fi or Wi-Fi Direct is up and passes an update through sendUpdate, which drops it
 * while no activity exists. The Wi-Fi Direct on/off state is remembered in WifiUtils, so that
 * receiver reports only changes.
 */
package com.hp.eprint.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrinterMonitor;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.WifiUtils;

/**
 * Monitors Wifi and Wifi Direct connectivity
 */
public class ConnectivityMonitor extends EprintObservable {

    /**
     * Created lazily by getInstance. The check is unsynchronized, and a call from another thread
     * is logged as an error but still proceeds.
     */
    private static ConnectivityMonitor instance;
    private static final String TAG = ConnectivityMonitor.class.getName();

    /**
     * Constructor
     */
    private ConnectivityMonitor() {
        // Register interest in wifi changes
        WifiReceiver wifiReceiver = new WifiReceiver();
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        Context context = EprintApplication.getAppContext();
        // Registered on the application context so the receivers are not tied to any activity.
        // With no handler given, Android runs their onReceive on the main thread.
        context.registerReceiver(wifiReceiver, filter);

        // Register to receive connectivity update events.
        ConnectivityChangedReceiver connectivityChangedReceiver =
                new ConnectivityChangedReceiver();
        context.registerReceiver(connectivityChangedReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Register interest in wifi direct
        WifiDirectReceiver directReceiver = new WifiDirectReceiver();
        IntentFilter directFilter = new IntentFilter();
        // Only changes to this device are listened for; the device status carried in that
        // broadcast tells whether it has joined a group.
        directFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        context.registerReceiver(directReceiver, directFilter);
    }

    /**
     * Get the single instance
     */
    public static ConnectivityMonitor getInstance() {
        Logger.info(TAG, "::getInstance");
        // The exception is never thrown; it is created only so the log shows a stack trace.
        if (!DialogUtils.isMainThread()) {
            Logger.error(TAG, "Not running on UI thread", new Exception());
        }

        if (instance == null) {
            instance = new ConnectivityMonitor();
        }
        return instance;
    }

    /**
     * Send the connection status to observers
     *
     * @param update Status update
     */
    private void sendUpdate(ConnectionUpdate update) {
        Logger.info(TAG, "::sendUpdate:" + update);

        // While ActivityTracker counts no live activities, updates are dropped. Observers hear
        // nothing between the last onDestroy and the next onCreate.
        if (ActivityTracker.hasNoActivities()) {
            Logger.info(TAG, "Ignoring update due to application closed");
        } else {
            setChanged();
            notifyObservers(update);
        }
    }

    /**
     * The type of physical connection
     */
    public enum ConnectionType {
        WiFiDirect,
        Wifi
    }

    /**
     * Wifi Direct Network Connectivity Listener
     *
     */
    private class WifiDirectReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(TAG,
                    "::WiFiDirectBroadcastReceiver:onReceive:" + action);
            // Use this event to check to see if the network is connected to the WiFi Direct Group
            if (action.equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // Reports only transitions. CONNECTED while the flag is off sets the flag and
                // sends an up update. Any other status while the flag is on clears the flag.
                if ((device.status == WifiP2pDevice.CONNECTED) && !WifiUtils.getWifiDirectOn()) {
                    Logger.info(TAG, "WiFi Direct connected");
                    WifiUtils.setWifiDirectOn(true);
                    sendUpdate(new ConnectionUpdate(ConnectionType.WiFiDirect,
                            true));
                } else if ((device.status != WifiP2pDevice.CONNECTED) && WifiUtils.getWifiDirectOn()) {
                    Logger.info(TAG, "WiFi Direct disconnected");
                    WifiUtils.setWifiDirectOn(false);
                    // INVITED clears the flag without a down update. For example, INVITED after
                    // CONNECTED leaves the flag false and notifies no one.
                    if (device.status != WifiP2pDevice.INVITED) {
                        sendUpdate(new ConnectionUpdate(ConnectionType.WiFiDirect, false));
                    }
                }
            }
        }

    }

    /**
     * Wifi connectivity changed
     *
     */
    private final class ConnectivityChangedReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "::ConnectivityChangedReceiver:onReceive:"
                    + DialogUtils.bundleToString(intent.getExtras()));

            // set up printer connected and internet status
            if (((NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO))
                    .isConnected()) {
                // Sometimes the network reports a connection but a g/w or host
                // address
                // was not assigned yet. Now we will delay further processing
                // until we
                // get the IP address. We have a worst case delay of 3 seconds
                // and a poll interval of 1 tenth of second.
                int timeoutCount = 3000;
                // Polls every 100 ms until Wi-Fi or Wi-Fi Direct reports connected, giving up
                // after 3000 ms (30 polls). Since receivers run on the main thread, this can hold
                // that thread for up to three seconds.
                while (!WifiUtils.isConnectedToWifi(context) && !WifiUtils.isWifiDirectEnabled(context)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Logger.warning(TAG, "Sleep exception", e);
                    }
                    // An interrupted sleep still counts as a full 100 ms.
                    timeoutCount -= 100;
                    if (timeoutCount <= 0) {
                        break;
                    }
                }
                // On timeout the method returns without notifying, so observers keep whatever
                // state they last received.
                if (timeoutCount <= 0) {
                    Logger
                            .error(TAG,
                                    "Timeout waiting for IP. Giving up...");
                    return;
                }
                Logger.info(TAG, "IP available. Moving on...");

                // Pending printer-monitor stops are flushed only after an address is available.
                PrinterMonitor.flushPendingStopMonitoring();

                // Check to see if connected to WiFi Direct network.
                if (WifiUtils.isWifiDirectEnabled(context)) {
                    Logger.info(TAG, "WiFi connected/WiFi Direct connected");
                    sendUpdate(new ConnectionUpdate(ConnectionType.WiFiDirect,
                            true));
                } else {
                    Logger.info(TAG, "WiFi connected");
                    sendUpdate(new ConnectionUpdate(ConnectionType.Wifi, true));
                }
            } else {

                // Connectivity was lost, and discovery is reset before any observer is told.
                DiscoveryManager.getInstance().resetDiscovery();

                // Check to see if connected to WiFi Direct network.
                if (WifiUtils.isWifiDirectEnabled(context)) {
                    Logger.info(TAG, "WiFi disconnected/WiFi Direct connected");
                    sendUpdate(new ConnectionUpdate(ConnectionType.WiFiDirect,
                            true));
                }

                boolean connected = WifiUtils.isConnectedToWifi(context);
                Logger.info(TAG, "WiFi disconnected? " + !connected);
                sendUpdate(new ConnectionUpdate(ConnectionType.Wifi, connected));
            }
        }

    }

    /**
     * Wifi changed
     *
     */
    private final class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "::WiFiBroadcastReceiver:onReceive:"
                    + DialogUtils.bundleToString(intent.getExtras()));
            int wifiStateExtra =
                intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // Only the fully disabled state is acted on here. Enabling, enabled and unknown states
            // are ignored, and reconnection is reported by the connectivity receiver.
            if (wifiStateExtra == WifiManager.WIFI_STATE_DISABLED) {
                // Not connected to wifi.
                Logger.info(TAG, "WiFi disconnected");
                EprintApplication.getWifiDirectManager().resetPeerDiscovery();
                sendUpdate(new ConnectionUpdate(ConnectionType.Wifi, false));
            }
        }
    }

    /**
     * Connection update information
     */
    public class ConnectionUpdate {
        /**
         * Public, mutable fields that observers read directly from the notification argument.
         */
        public ConnectionType connectionType;
        public Boolean connected;

        public ConnectionUpdate(ConnectionType connectionType, Boolean connected) {
            this.connectionType = connectionType;
            this.connected = connected;
        }
    }
}
