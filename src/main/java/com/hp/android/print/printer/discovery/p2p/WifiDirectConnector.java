/*
 * Drives one Wi-Fi Direct connection to a printer through a state machine held in state. A request
 * first checks that the target address is among the peers, then connects, removes another group,
 * or cancels another invitation as the local device's status requires. Broadcast-driven results
 * are posted back onto the scheduler's handler under the connection token, so stopConnection can
 * drop any queued step. Once the group owner matches, the printer is looked up on the fixed Wi-Fi
 * Direct address, and the waiting listeners get the printer or an event. Subclasses receive
 * discovery-flag and printer changes through the two abstract hooks.
 */
package com.hp.android.print.printer.discovery.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.support.v4.util.ArraySet;

import com.hp.android.print.printer.discovery.p2p.WifiP2pDiscovery.DiscoveryListener;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrinterFoundListener;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.WifiUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.Set;

abstract class WifiDirectConnector {
    /**
     * This is the budget for address verification. onDevicesVerified decrements it on each miss
     * and connects anyway once it reaches 1, so 10 allows up to nine peer lookups.
     */
    private static final int MAX_RETRIES = 10;

    private static final long RETRY_DELAY_MS = 4000;
    private static final long VERIFY_DELAY_MS = 4000;
    /**
     * This is used as the delay before each connect attempt and before re-verifying after a group
     * removal, not as a limit on how long connect may take.
     */
    private static final long CONNECT_TIMEOUT_MS = 5000;

    /**
     * This seeds connectWithRetry, cancelConnection and retryRemoveGroup. retryOrFail retries
     * while the count is at least 1, so 5 allows up to six attempts.
     */
    private static final int CONNECT_RETRIES = 5;

    private static final boolean ENABLED = true;

    private static final String LOG_TAG = WifiDirectConnector.class.getSimpleName();

    @ConnectionStateDef
    static final int STATE_IDLE = 0;
    @ConnectionStateDef
    static final int STATE_VERIFYING = 1;
    @ConnectionStateDef
    static final int STATE_DISCOVERING = 2;
    @ConnectionStateDef
    static final int STATE_DISCONNECTING = 3;
    /**
     * Connection request is issued or need to issue the request
     */
    @ConnectionStateDef
    static final int STATE_CONNECTING = 4;
    /**
     * Network connection is established
     */
    @ConnectionStateDef
    static final int STATE_RESOLVING = 5;
    /**
     * Connected printer is resolved
     */
    @ConnectionStateDef
    static final int STATE_CONNECTED = 6;

    @Retention(RetentionPolicy.SOURCE)
    @interface ConnectionStateDef {
    }

    /**
     * onConnectionChanged and stopConnection both branch on this value, so a broadcast means
     * different things depending on which phase set it.
     */
    private int state = STATE_IDLE;

    @NonNull
    private final DiscoveryScheduler scheduler;
    /**
     * This is the target of the current request, and null means nothing is requested. Asynchronous
     * steps compare its address against their own to detect that they are stale.
     */
    private WifiP2pConfig requestedConfig;

    private WifiP2pDevice localDevice;

    /**
     * Only onPrinterResolved sets this. A new request, a drop of the link, or disconnect clears
     * it.
     */
    private CombinedPrinter connectedPrinter;
    private String connectedDeviceName;

    /**
     * These are the callers waiting on the current request. They are cleared once they have been
     * given a result or an event, and by stopConnection.
     */
    private Set<WifiP2pDiscovery.DiscoveryListener> listeners = new ArraySet<>();

    private LocalPrinterCallback localPrinterCallback;
    private NotFoundReceiver notFoundReceiver;
    /**
     * This is set when a connection broadcast arrives while disconnecting or connecting, and
     * disconnectIfChanged consumes it.
     */
    private boolean changed;

    WifiDirectConnector(@NonNull DiscoveryScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @MainThread
    @ConnectionStateDef
    int getState(){
        return state;
    }

    @WorkerThread
    void onConnectionStateChange(@NonNull final Intent intent) {
        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
            final NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            final WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            final WifiP2pGroup group;
            // The group extra is only read from API 18 up. On older versions group stays null, so
            // onConnectionChanged falls back to requestGroupInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
            } else {
                group = null;
            }
            scheduler.owner.requestPeers(new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peers) {
                    // The handling is posted under the connection token, so it runs on the
                    // handler's thread instead of the broadcast worker thread, and stopConnection
                    // can discard it.
                    scheduler.postConnection(new Runnable() {
                        @Override
                        public void run() {
                            onConnectionChanged(networkInfo, p2pInfo, group);
                        }
                    });
                    final WifiP2pDevice device = PeerFilter.findPrinterPeer(peers);
                    final String deviceName = device != null ? device.deviceName : null;
                    // The name is posted without a token, so cancelling connection work never
                    // drops it. It becomes null when no peer passes the printer filter.
                    scheduler.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectedDeviceName = deviceName;
                        }
                    });
                }
            });
        }
    }

    @MainThread
    void setLocalDevice(WifiP2pDevice localDevice) {
        this.localDevice = localDevice;
        // The name is kept only when the device reports CONNECTED and passes
        // PeerFilter.isPrinterPeer. Otherwise it is null and isConnected returns false.
        connectedDeviceName = localDevice != null && localDevice.status == WifiP2pDevice.CONNECTED &&
                PeerFilter.isPrinterPeer(localDevice) ? localDevice.deviceName : null;
    }

    @MainThread
    void connectToDevice(@NonNull String deviceAddress, @Nullable String wpsPin, @Nullable DiscoveryListener listener) {
        Logger.error(LOG_TAG, "WiFi Direct: Connection to device requested: " + deviceAddress);
        if (requestedConfig != null) {
            // A repeated request for the same address does not restart anything. The caller gets
            // the resolved printer at once, or it joins the waiting listeners and gets the status
            // of the current phase.
            if (deviceAddress.equals(requestedConfig.deviceAddress)) {
                Logger.error(LOG_TAG, "WiFi Direct: We already connecting to the device");
                if (listener != null) {
                    if (connectedPrinter != null) {
                        onPrinterChanged(connectedPrinter);
                        listener.onPrinterFound(connectedPrinter);
                    } else {
                        listeners.add(listener);
                        if (state == STATE_RESOLVING) {
                            listener.onStatusChanged(2);
                        } else {
                            setDiscovering(true);
                            listener.onStatusChanged(0);
                        }
                    }
                }
                return;
            } else {
                // stop current connection
                notifyListeners(new ConnectionEvents.ConnectionEvent(3));
            }
        }
        // This point is reached for a new request or a different address. In the latter case the
        // old listeners have already received event 3, and notifyListeners has run stopConnection.
        setDiscovering(true);
        if (listener != null) {
            listeners.add(listener);
            listener.onStatusChanged(0);
        }
        WifiP2pConfig newConfig = new WifiP2pConfig();
        newConfig.wps.setup = WpsInfo.PBC;
        if (wpsPin != null) {
            // A PIN, when given, is stored through WifiUtils.quote, and the setup mode stays PBC
            // either way.
            newConfig.wps.pin = WifiUtils.quote(wpsPin);
        }
        newConfig.deviceAddress = deviceAddress;

        // The previous config, printer and state are captured before being replaced and are
        // carried through the verification chain.
        WifiP2pConfig oldConfig = requestedConfig;
        requestedConfig = newConfig;

        CombinedPrinter oldPrinter = connectedPrinter;
        connectedPrinter = null;

        // Start peer discovery
        this.scheduler.owner.discoverPeers(PeerFilter.EMPTY_LISTENER);
        // Peer discovery starts first so that the list verification reads can contain the target.
        // Verification then gets the full MAX_RETRIES budget.
        verifyDeviceAddress(newConfig, oldConfig, oldPrinter, state, MAX_RETRIES);
    }

    protected abstract void setDiscovering(boolean discovering);

    @MainThread
    boolean isConnected() {
        return connectedDeviceName != null;
    }

    @MainThread
    String getConnectedDeviceName() {
        return connectedDeviceName;
    }

    private void verifyDeviceAddress(@NonNull final WifiP2pConfig verifiedConfig, @Nullable final WifiP2pConfig oldConfig, @Nullable final CombinedPrinter oldPrinter, final int oldState, final int retries) {
        final String deviceAddress = verifiedConfig.deviceAddress;
        Logger.error(LOG_TAG, "WiFi Direct: Verifying device address " + deviceAddress);

        this.state = STATE_VERIFYING;
        // The owner's requestPeers returns a status at once and delivers the peer list later on
        // the listener.
        int status = scheduler.owner.requestPeers(new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                Collection<WifiP2pDevice> devices;
                if (peers != null) {
                    devices = peers.getDeviceList();
                } else {
                    devices = null;
                }
                WifiP2pDevice matchingDevice = null;
                if (devices != null) {
                    for (WifiP2pDevice device : devices) {
                        // A peer matches only on exact equality of its address string with the
                        // requested one.
                        if (deviceAddress.equals(device.deviceAddress)) {
                            matchingDevice = device;
                            break;
                        }
                    }
                }
                final Collection<WifiP2pDevice> finalDevices = devices;
                final WifiP2pDevice finalMatchingDevice = matchingDevice;
                // The result is posted back under the connection token so that onDevicesVerified
                // runs on the handler's thread and can be cancelled.
                scheduler.postConnection(new Runnable() {
                    @Override
                    public void run() {
                        onDevicesVerified(verifiedConfig, oldConfig, oldPrinter, finalMatchingDevice, finalDevices, oldState, retries);
                    }
                });
            }
        });
        // A rejected request ends the attempt. Listeners receive event 8 with the status, and
        // notifyListeners stops the connection.
        if (status != WifiP2pDiscovery.RESULT_OK) {
            notifyListeners(new ConnectionEvents.ConnectionEvent(8, status));
        }
    }

    private void onDevicesVerified(@NonNull WifiP2pConfig verifiedConfig, @Nullable WifiP2pConfig oldConfig, @Nullable CombinedPrinter oldPrinter, @Nullable WifiP2pDevice verifiedDevice, @Nullable Collection<WifiP2pDevice> devices, int oldState, int retries) {
        // Check that the verified config is still current
        if (requestedConfig == null || !requestedConfig.deviceAddress.equals(verifiedConfig.deviceAddress)) {
            Logger.error(LOG_TAG, "WiFi Direct: Address verification is not actual for requestedConfig.deviceAddress");
            return;
        }
        if (verifiedDevice == null) {
            retries--;
            PeerFilter.reportPeers("WiFi Direct: Found devices - ", devices);
            // For example, starting from 10, misses leave 9, 8, …, 2 and each is retried after
            // VERIFY_DELAY_MS. The ninth miss leaves 1 and connects anyway.
            if (retries <= 1) {
                Logger.error(LOG_TAG, "WiFi Direct: Device is not found but try to connect");
                beginConnection();
            } else {
                Logger.error(LOG_TAG, "WiFi Direct: Retrying address verification");
                final int finalRetries = retries;
                scheduler.postConnectionDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verifyDeviceAddress(verifiedConfig, oldConfig, oldPrinter, oldState, finalRetries);
                    }
                }, VERIFY_DELAY_MS);
            }
        } else {
            // Device found
            Logger.error(LOG_TAG, "WiFi Direct: Device found, connecting to " + verifiedConfig.deviceAddress);
            beginConnection();
        }
    }

    /**
     * Handles a P2P connection change depending on the current state.
     */
    private void onConnectionChanged(NetworkInfo networkInfo, WifiP2pInfo p2pInfo, WifiP2pGroup group) {
        Logger.error(LOG_TAG, "WiFi Direct: Received P2P connection changed: " + networkInfo + ", " + p2pInfo);

        // DISCONNECTING is set by retryRemoveGroup, so this broadcast is taken as the group
        // removal finishing. The code rediscovers, then re-verifies after CONNECT_TIMEOUT_MS. It
        // reads requestedConfig at run time, so a request cleared meanwhile is skipped.
        if (state == STATE_DISCONNECTING) {
            changed = true;
            // We have got the disconnected event, now try to reconnect
            Logger.error(LOG_TAG, "WiFi Direct: assume disconnection is complete, trying to establish the requested connection");
            this.scheduler.owner.discoverPeers(PeerFilter.EMPTY_LISTENER);
            scheduler.postConnectionDelayed(new Runnable() {
                @Override
                public void run() {
                    WifiP2pConfig config = requestedConfig;
                    if (config != null) {
                        verifyDeviceAddress(config, null, null, STATE_IDLE, MAX_RETRIES);
                    }
                }
            }, CONNECT_TIMEOUT_MS);
        } else if (state == STATE_CONNECTING) {
            changed = true;
            // In CONNECTING, a formed group still has to be checked against the requested address.
            // A group that has not formed ends the attempt with event 6 carrying the network info.
            if (p2pInfo.groupFormed) {
                if (group != null) {
                    checkGroupOwner(group);
                } else {
                    // Postponed checking, group info is not delivered
                    requestGroupInfo(5);
                }
            } else {
                Logger.error(LOG_TAG, "WiFi Direct: Connection error");
                notifyListeners(new ConnectionEvents.ConnectionEvent(6, 0, networkInfo));
            }
        } else if (state == STATE_CONNECTED) {
            // disconnected
            Logger.error(LOG_TAG, "WiFi Direct: disconnected, set state to idle");
            // In CONNECTED, the broadcast means the link dropped. Only the state, request and
            // printer fields are reset here.
            state = STATE_IDLE;
            requestedConfig = null;
            connectedPrinter = null;
        } else if (state == STATE_RESOLVING) {
            Logger.error(LOG_TAG, "WiFi Direct: disconnected, stop printer resolve");
            // A broadcast during printer lookup ends the resolve with event 6.
            notifyListeners(new ConnectionEvents.ConnectionEvent(6, 0, networkInfo));
        }
    }

    private void checkGroupOwner(@NonNull WifiP2pGroup group) {
        if (requestedConfig == null) {
            Logger.error(LOG_TAG, "WiFi Direct: Groups request is not actual");
            return;
        }
        WifiP2pDevice owner = group.getOwner();
        // The group owner is compared by address. A null owner counts as the wrong device and
        // yields event 5 carrying that owner.
        if (owner != null && requestedConfig.deviceAddress.equals(owner.deviceAddress)) {
            Logger.error(LOG_TAG, "WiFi Direct: Connected to " + requestedConfig.deviceAddress);
            resolveLocalPrinter(1);
        } else {
            Logger.error(LOG_TAG, "WiFi Direct: connected to wrong device " + group);
            notifyListeners(new ConnectionEvents.ConnectionEvent(5, 0, owner));
        }
    }

    private void notifyListeners(ConnectionEvents.ConnectionEvent event) {
        // The listeners are copied first because stopConnection clears them. Without the copy, no
        // one would receive the event.
        Set<DiscoveryListener> oldListeners = new ArraySet<>(listeners);
        stopConnection();
        onPrinterChanged(null);
        for (DiscoveryListener listener : oldListeners) {
            listener.onEvent(event);
        }
    }

    private void retryRemoveGroup(final int retries) {
        int status = this.scheduler.owner.removeGroup(new WifiP2pManager.ActionListener() {
            @Override
            public void onFailure(int reason) {
                retryOrFail(reason, retries, new Runnable() {
                    @Override
                    public void run() {
                        retryRemoveGroup(retries - 1);
                    }
                });
            }

            @Override
            public void onSuccess() {
            }
        });

        // DISCONNECTING is set only once removeGroup is accepted. The next connection broadcast
        // then triggers re-verification in onConnectionChanged.
        if (status != WifiP2pDiscovery.RESULT_OK) {
            notifyListeners(new ConnectionEvents.ConnectionEvent(8, status));
        } else {
            state = STATE_DISCONNECTING;
        }
    }

    private void onPrinterResolved(CombinedPrinter printer) {
        // Releasing first cancels the callback and unregisters the not-found receiver, so a late
        // result or broadcast cannot resolve this request a second time.
        releaseLocalPrinter();
        if (printer != null) {
            connectedPrinter = printer;
            state = STATE_CONNECTED;
            // The listeners are cleared before the callbacks run, so a listener added during a
            // callback stays registered for the next request.
            Set<DiscoveryListener> oldListeners = new ArraySet<>(listeners);
            listeners.clear();
            onPrinterChanged(printer);
            for (DiscoveryListener listener : oldListeners) {
                listener.onPrinterFound(printer);
            }
        } else {
            // A null printer means the lookup failed. The request is forgotten, the state returns
            // to IDLE, and the listeners get event 7.
            state = STATE_IDLE;
            requestedConfig = null;
            connectedPrinter = null;
            ConnectionEvents.ConnectionEvent event = new ConnectionEvents.ConnectionEvent(7);
            Set<DiscoveryListener> oldListeners = new ArraySet<>(listeners);
            listeners.clear();
            for (DiscoveryListener listener : oldListeners) {
                listener.onEvent(event);
            }
        }
    }

    private void connectWithRetry(final int retries) {
        Logger.error(LOG_TAG, "WiFi Direct: starting connection");
        if (requestedConfig == null) {
            Logger.warning(LOG_TAG, "Requested config is null, returning");
        }
        int status = scheduler.owner.connect(requestedConfig, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Logger.error(LOG_TAG, "WiFi Direct: Connection initiated");
            }

            @Override
            public void onFailure(int reason) {
                Logger.error(LOG_TAG, "WiFi Direct: Connection error: " + reason);
                retryOrFail(reason, retries, new Runnable() {
                    @Override
                    public void run() {
                        connectWithRetry(retries - 1);
                    }
                });
            }
        });
        // Only an accepted connect moves to CONNECTING. The outcome then arrives as a connection
        // broadcast, and failures come through onFailure and retryOrFail.
        if (status != WifiP2pDiscovery.RESULT_OK) {
            notifyListeners(new ConnectionEvents.ConnectionEvent(8, status));
        } else {
            state = STATE_CONNECTING;
        }
    }

    private void resolveLocalPrinter(int retries) {
        // The network link is already up at this point, so the discovery flag is dropped and only
        // the printer lookup remains.
        setDiscovering(false);
        state = STATE_RESOLVING;
        Logger.error(LOG_TAG, "WiFi Direct: Resolving local printer");
        // A previous callback is cancelled and unregistered so that its queued result is ignored.
        if (localPrinterCallback != null) {
            localPrinterCallback.cancel();
            DiscoveryManager.getInstance().removeListener(localPrinterCallback);
        }
        localPrinterCallback = new LocalPrinterCallback();
        // The receiver is registered at most once. releaseLocalPrinter unregisters it and nulls
        // the field, so the next resolve registers a fresh one.
        if (notFoundReceiver == null) {
            notFoundReceiver = new NotFoundReceiver();
            IntentFilter filter = new IntentFilter("com.hpeprint.intent.action.PRINTER_NOT_FOUND");
            filter.addCategory("com.hpeprint.intent.category.WIFIP2P");
            filter.addCategory("com.hpeprint.intent.category.LOCAL");
            scheduler.getContext().registerReceiver(notFoundReceiver, filter);
        }
        for (DiscoveryListener listener : listeners) {
            listener.onStatusChanged(2);
        }
        // The lookup targets the fixed WifiUtils.WIFI_DIRECT_IP. A found printer arrives through
        // LocalPrinterCallback, and a miss arrives as the PRINTER_NOT_FOUND broadcast.
        DiscoveryManager.getInstance().findLocalPrinter(WifiUtils.WIFI_DIRECT_IP, true, localPrinterCallback);
    }

    private void requestGroupInfo(final int retries) {
        Logger.error(LOG_TAG, "WiFi Direct: starting connection");
        if (requestedConfig == null) {
            Logger.error(LOG_TAG, "WiFi Direct: Groups request is not actual");
            return;
        }
        int status = this.scheduler.owner.requestGroupInfo(new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(final WifiP2pGroup group) {
                Logger.error(LOG_TAG, "WiFi Direct: Got group info " + group);
                if (group != null) {
                    scheduler.postConnection(new Runnable() {
                        @Override
                        public void run() {
                            checkGroupOwner(group);
                        }
                    });
                } else {
                    // A null group is treated as a failure with reason 0, which is not
                    // P2P_UNSUPPORTED. It is therefore retried every RETRY_DELAY_MS while the
                    // budget is at least 1, so starting from 5 allows up to six requests.
                    retryOrFail(0, retries, new Runnable() {
                        @Override
                        public void run() {
                            requestGroupInfo(retries - 1);
                        }
                    });
                }
            }
        });
        if (status != WifiP2pDiscovery.RESULT_OK) {
            notifyListeners(new ConnectionEvents.ConnectionEvent(8, status));
        }
    }

    protected abstract void onPrinterChanged(CombinedPrinter newPrinter);

    void setListener(DiscoveryListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    void removeListener(DiscoveryListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Disconnects and removes current Wifi Direct group.
     */
    void disconnect() {
        Logger.info(LOG_TAG, "WiFi Direct: disconnect is requested");
        // stopConnection runs first so that queued connection steps and the printer lookup are
        // dropped before the group is removed.
        stopConnection();
        scheduler.owner.removeGroup(PeerFilter.EMPTY_LISTENER);
        // Reset state so that group state broadcasts are ignored
        this.state = STATE_IDLE;
        requestedConfig = null;
        connectedPrinter = null;
        onPrinterChanged(null);
    }

    void disconnectIfChanged() {
        // The flag is cleared only after disconnect, and only when a connection broadcast was seen
        // during connecting or disconnecting.
        if (changed) {
            Logger.error(LOG_TAG, "WiFi Direct: disconnectIfChanged - changed");
            disconnect();
            changed = false;
        }
    }

    /**
     * Cleans up the connection state and cancels pending connection operations. In the connected
     * state the requested config and the connected printer are kept.
     */
    void stopConnection() {
        Logger.error(LOG_TAG, "WiFi Direct: Stop connection");
        setDiscovering(false);
        listeners.clear();
        // A connect request can be outstanding only in CONNECTING, so cancelConnect is sent only
        // then.
        if (this.state == STATE_CONNECTING) {
            // Disconnect current connection
            this.scheduler.owner.cancelConnect(PeerFilter.EMPTY_LISTENER);
        }
        // After this block the state is either CONNECTED or IDLE. Any intermediate phase is reset
        // and peer discovery restarted.
        if (this.state == STATE_CONNECTED || this.state == STATE_IDLE) {
            // Nothing requested yet or connected
        } else {
            this.state = STATE_IDLE;
            this.scheduler.owner.discoverPeers(PeerFilter.EMPTY_LISTENER);
        }
        releaseLocalPrinter();
        // When connected, the config and printer survive, so a later request for the same address
        // is answered at once by connectToDevice.
        if (this.state != STATE_CONNECTED) {
            this.state = STATE_IDLE;
            requestedConfig = null;
            connectedPrinter = null;
        }
        // This drops queued connection-token work, such as verification, delayed connects, retries
        // and posted failures.
        this.scheduler.cancelConnection();
        this.listeners.clear();
    }

    private void cancelConnection(final int retries) {
        int status = this.scheduler.owner.cancelConnect(new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // Once the other invitation is cancelled, the requested device is connected after
                // CONNECT_TIMEOUT_MS.
                scheduleConnect();
            }

            @Override
            public void onFailure(final int reason) {
                retryOrFail(reason, retries, new Runnable() {
                    @Override
                    public void run() {
                        cancelConnection(retries - 1);
                    }
                });
            }
        });
        if (status != WifiP2pDiscovery.RESULT_OK) {
            notifyListeners(new ConnectionEvents.ConnectionEvent(8, status));
        } else {
            state = STATE_DISCOVERING;
        }
    }

    private void retryOrFail(int reason, int retries, @NonNull Runnable runnable) {
        // An operation is retried after RETRY_DELAY_MS unless P2P is unsupported or the budget is
        // spent. For example, counts 5 through 1 retry, and 0 fails with event 8 and the reason.
        if (reason != WifiP2pManager.P2P_UNSUPPORTED && retries >= 1) {
            this.scheduler.postConnectionDelayed(runnable, RETRY_DELAY_MS);
        } else {
            final ConnectionEvents.ConnectionEvent event = new ConnectionEvents.ConnectionEvent(8, reason);
            // The failure is posted rather than delivered inline, so notifyListeners runs on the
            // handler's thread after the manager callback returns.
            this.scheduler.postConnection(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(event);
                }
            });
        }
    }

    private void beginConnection() {
        // This needs a non-null requestedConfig, which onDevicesVerified checks just before
        // calling it.
        final String deviceAddress = requestedConfig.deviceAddress;
        // With no link and no pending invitation, a fresh connect is scheduled.
        if (localDevice == null || (localDevice.status != WifiP2pDevice.CONNECTED && localDevice.status != WifiP2pDevice.INVITED)) {
            Logger.error(LOG_TAG, "WiFi Direct: beginConnection: no current connection, start connecting to WFi Direct");
            scheduleConnect();
        } else if (deviceAddress.equals(localDevice.deviceAddress)) {
            // This is address of the current connection device
            if (localDevice.status == WifiP2pDevice.CONNECTED) {
                Logger.error(LOG_TAG, "WiFi Direct: beginConnection: already connected to WiFI, resolving network device");
                resolveLocalPrinter(1);
            } else {
                // An invitation to the same device is already pending. CONNECTING makes its coming
                // broadcast go to the group-owner check.
                state = STATE_CONNECTING;
                Logger.error(LOG_TAG, "WiFi Direct: beginConnection: already connecting to WiFI, waiting for connection");
            }
        } else if (localDevice.status == WifiP2pDevice.INVITED) {
            Logger.error(LOG_TAG, "WiFi Direct: beginConnection: connection is in progress, cancelling");
            // An invitation to another device is pending, so it is cancelled first, and its
            // success schedules the connect.
            cancelConnection(CONNECT_RETRIES);
        } else {
            Logger.error(LOG_TAG, "WiFi Direct: beginConnection: disconnecting from current connection");
            // The device is connected elsewhere, so that group is removed. The removal broadcast
            // then restarts verification.
            connectedPrinter = null;
            retryRemoveGroup(CONNECT_RETRIES);
        }
    }

    private void scheduleConnect() {
        this.scheduler.postConnectionDelayed(new Runnable() {
            @Override
            public void run() {
                connectWithRetry(CONNECT_RETRIES);
            }
        }, CONNECT_TIMEOUT_MS);
    }

    private void releaseLocalPrinter() {
        if (localPrinterCallback != null) {
            localPrinterCallback.cancel();
            DiscoveryManager.getInstance().removeListener(localPrinterCallback);
            localPrinterCallback = null;
        }
        if (notFoundReceiver != null) {
            scheduler.getContext().unregisterReceiver(notFoundReceiver);
            notFoundReceiver = null;
        }
    }

    private class LocalPrinterCallback implements PrinterFoundListener {

        /**
         * cancelled is set by cancel and read when the posted result runs, so a superseded lookup
         * is ignored.
         */
        private boolean cancelled;

        @Override
        public void onPrinterFound(final CombinedPrinter printer) {
            Logger.error(LOG_TAG, "WiFi Direct: Local printer is not found");
            // The result is posted under the discovery token, so scheduler.cancelDiscovery also
            // discards it.
            scheduler.postDiscovery(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        onPrinterResolved(printer);
                    }
                }
            });
        }

        void cancel() {
            cancelled = true;
        }
    }

    private class NotFoundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.warning(LOG_TAG, "WiFi Direct: NotFoundReceiver - local printer is not found");
            // Any broadcast matching the registered filter ends the resolve as not found.
            onPrinterResolved(null);
        }
    }
}
