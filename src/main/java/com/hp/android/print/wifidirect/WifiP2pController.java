/*
 * Peers and the enabled state are static, so every controller shares what the last broadcast
 * reported. The manager and channel are made on first use and deliver their callbacks on the main
 * looper. A connection takes two steps: connect asks the framework to join the printer and keeps
 * the listener once the request is accepted, then the connection-changed broadcast either looks
 * the printer up at the group owner's address or reports failure. register must be called for
 * broadcasts to arrive, and the shared state is updated before the callback sees each one.
 */
package com.hp.android.print.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrinterFoundListener;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.print.wifip2p.WifiP2pBroadcastCallback;

import java.util.HashMap;

/**
 * Drives the platform Wi-Fi Direct manager for the Wi-Fi Direct discovery service: peer
 * discovery, the printer peers found, and connecting to a printer by its Wi-Fi Direct name. The
 * framework's broadcasts are passed on to the callback once the peer list is updated.
 */
public class WifiP2pController {

    private static final String TAG = WifiP2pController.class.getName();
    /** WPS primary device type of printers (category 3). */
    private static final String PRINTER_TYPE_PREFIX = "3-0050F204-";

    /**
     * Keyed by device address and holding only printer peers; all access locks this map, and
     * readers get a copy from getPeers.
     */
    private static final HashMap<String, WifiP2pDevice> peers = new HashMap<String, WifiP2pDevice>();
    /**
     * Null until the first state broadcast; a Boolean, so "not yet known" differs from false.
     */
    private static Boolean p2pEnabled = null;

    private final Context context;
    private final WifiP2pBroadcastCallback callback;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * Set only after the framework accepts a connect request, and cleared once a result is given
     * or on disconnect; the receiver and the channel's callbacks that use it both run on the main
     * thread.
     */
    private ConnectListener pendingConnect;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(intent);
        }
    };

    public WifiP2pController(WifiP2pBroadcastCallback callback) {
        // The application context is used, so the receiver and the channel do not hold on to an
        // activity.
        this.context = EprintApplication.getAppContext();
        this.callback = callback;
    }

    /** Wi-Fi Direct can be used: the framework reported it enabled or, before any report, Wi-Fi is on. */
    public static boolean isAvailable() {
        Boolean enabled = p2pEnabled;
        // Example: before any broadcast the answer is whether Wi-Fi is on; after a broadcast
        // reporting disabled it is false even with Wi-Fi on.
        return enabled != null ? enabled : WifiUtils.isWifiEnabled(EprintApplication.getAppContext());
    }

    /** The printer peers last reported, by device address. */
    public static HashMap<String, WifiP2pDevice> getPeers() {
        synchronized (peers) {
            // A copy, so callers can iterate over it while a broadcast replaces the peers.
            return new HashMap<String, WifiP2pDevice>(peers);
        }
    }

    public static String reasonToString(int reason) {
        switch (reason) {
            case WifiP2pManager.ERROR:
                return "ERROR";
            case WifiP2pManager.P2P_UNSUPPORTED:
                return "P2P_UNSUPPORTED";
            case WifiP2pManager.BUSY:
                return "BUSY";
            case WifiP2pManager.NO_SERVICE_REQUESTS:
                return "NO_SERVICE_REQUESTS";
            default:
                // Example: reason 7 gives "UNKNOWN(7)".
                return "UNKNOWN(" + reason + ")";
        }
    }

    static boolean isPrinterPeer(WifiP2pDevice device) {
        // A null type fails, as does any other category; the dash after the 3 keeps a type
        // beginning "30-" from matching.
        return device != null && device.primaryDeviceType != null
                && device.primaryDeviceType.startsWith(PRINTER_TYPE_PREFIX);
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    public synchronized void unregister() {
        if (registered) {
            // The flag makes both calls idempotent; unregistering a receiver that is not
            // registered would throw IllegalArgumentException.
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public void discoverPeers(WifiP2pManager.ActionListener listener) {
        if (!ensureChannel()) {
            // Without a channel the listener hears P2P_UNSUPPORTED at once, so listener must not
            // be null.
            listener.onFailure(WifiP2pManager.P2P_UNSUPPORTED);
            return;
        }
        manager.discoverPeers(channel, listener);
    }

    public void stopPeerDiscovery(WifiP2pManager.ActionListener listener) {
        if (!ensureChannel()) {
            listener.onFailure(WifiP2pManager.P2P_UNSUPPORTED);
            return;
        }
        manager.stopPeerDiscovery(channel, listener);
    }

    /**
     * Connects to the printer peer whose device name is printerNetName (the model names the
     * printer in logs only). With a password the WPS PIN is used, otherwise the push button.
     */
    public void connect(String printerModel, String printerNetName, String password, final ConnectListener listener) {
        WifiP2pDevice target = null;
        // Peers are matched by device name on a copy; if two peers share a name, the map's
        // iteration order, which is not defined, picks one.
        for (WifiP2pDevice device : getPeers().values()) {
            if (device.deviceName != null && device.deviceName.equals(printerNetName)) {
                target = device;
                break;
            }
        }
        // Failure is reported when the last peer list had no device of that name, or Wi-Fi Direct
        // is not there, so discovery must have found the printer first.
        if (target == null || !ensureChannel()) {
            Logger.info(TAG, "No Wi-Fi Direct peer for " + printerModel + "@" + printerNetName);
            listener.onFailure(WifiP2pManager.ERROR);
            return;
        }

        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = target.deviceAddress;
        // Any non-null password, even an empty one, selects keypad entry with it as the PIN; null
        // selects push button.
        config.wps.setup = (password != null) ? WpsInfo.KEYPAD : WpsInfo.PBC;
        if (password != null) {
            config.wps.pin = password;
        }
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // The printer is resolved once the group forms (CONNECTION_CHANGED).
                pendingConnect = listener;
            }

            @Override
            public void onFailure(int reason) {
                // The framework's failure code passes through unchanged, so reasonToString can
                // name it.
                listener.onFailure(reason);
            }
        });
    }

    public void disconnect() {
        // Clearing first keeps a later connection broadcast from reporting to the old listener;
        // removeGroup gets no listener, so its outcome is not reported.
        pendingConnect = null;
        if (ensureChannel()) {
            manager.removeGroup(channel, null);
        }
    }

    private synchronized boolean ensureChannel() {
        // Made once and kept; when the service is missing, manager stays null and every later call
        // tries again and returns false.
        if (channel == null) {
            manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            if (manager != null) {
                channel = manager.initialize(context, Looper.getMainLooper(), null);
            }
        }
        return channel != null;
    }

    private void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as -1 and so as disabled.
            p2pEnabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            // A broadcast without a list leaves the last peers in place; one with a list replaces
            // them all, keeping only printers.
            if (list != null) {
                synchronized (peers) {
                    peers.clear();
                    for (WifiP2pDevice device : list.getDeviceList()) {
                        if (isPrinterPeer(device)) {
                            peers.put(device.deviceAddress, device);
                        }
                    }
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            final ConnectListener listener = pendingConnect;
            // Success needs a connected network and a formed group with an owner address; the
            // printer is searched at that owner's address, since the printer is expected to own
            // the group.
            if (listener != null && networkInfo != null && networkInfo.isConnected()
                    && p2pInfo != null && p2pInfo.groupFormed && p2pInfo.groupOwnerAddress != null) {
                // Cleared before the lookup, so a repeated connection broadcast cannot start a
                // second one.
                pendingConnect = null;
                DiscoveryManager.getInstance().findLocalPrinter(p2pInfo.groupOwnerAddress.getHostAddress(), true,
                        new PrinterFoundListener() {
                            @Override
                            public void onPrinterFound(CombinedPrinter printer) {
                                listener.onSuccess(printer);
                            }
                        });
            } else if (listener != null && networkInfo != null
                    && networkInfo.getDetailedState() == NetworkInfo.DetailedState.FAILED) {
                pendingConnect = null;
                listener.onFailure(WifiP2pManager.ERROR);
            }
        }
        // Every action, handled or not, reaches the callback after the shared state above has been
        // updated.
        if (callback != null) {
            callback.onReceive(intent);
        }
    }
}
