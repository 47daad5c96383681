/*
 * Keeps a merged list of Wi-Fi Direct peers and publishes the printer peers among them to a single
 * listener without connecting. Peer broadcasts arrive on a worker thread and are merged into
 * peers. reportPeers then posts the results to the handler's thread, where devices,
 * devicesSnapshot and the preferred name are set and the listener is told. startDiscovery and
 * stopDiscovery drive discoverPeers through discoveryState. A busy failure restarts discovery
 * after a delay, while an unsupported failure ends it with an event.
 */
package com.hp.android.print.printer.discovery.p2p;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;

import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.wifip2p.data.WifiP2pPrinter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements discovery of Wifi Direct printers without connecting to them.
 */
class WifiDirectDiscovery {
    /**
     * This is the wait before retrying a discoverPeers call that failed for any reason other than
     * P2P being unsupported.
     */
    private static final long RESTART_DELAY_MS = 5000;

    @DiscoveryStateDef
    static final int STATE_IDLE = 0;
    @DiscoveryStateDef
    static final int STATE_STARTING = 1;
    @DiscoveryStateDef
    static final int STATE_ACTIVE = 2;
    @DiscoveryStateDef
    static final int STATE_RESTARTING = 3;

    @Retention(RetentionPolicy.SOURCE)
    @interface DiscoveryStateDef {
    }

    private static final String LOG_TAG = WifiDirectDiscovery.class.getSimpleName();

    @DiscoveryStateDef
    private int discoveryState = STATE_IDLE;

    private WifiP2pDiscovery.PrinterListener discoveryListener;

    /**
     * peers accumulates devices across broadcasts on the worker side. devices and devicesSnapshot
     * are what the handler thread last published.
     */
    private Collection<WifiP2pDevice> peers;
    private Collection<WifiP2pDevice> devices;
    private Collection<WifiP2pDevice> devicesSnapshot;

    private String preferredDeviceName;
    /**
     * This guards the older-API path against overlapping requestPeers calls. peerListListener or a
     * rejected request clears it.
     */
    private boolean requestingPeers;

    @NonNull
    private final DiscoveryScheduler scheduler;

    private final Handler handler;

    WifiDirectDiscovery(@NonNull DiscoveryScheduler scheduler) {
        this.scheduler = scheduler;
        // This second handler shares the owner's looper. Its posts carry no scheduler token, so
        // scheduler.cancelDiscovery does not remove reportRunnable or the clearPeers reset.
        this.handler = new Handler(scheduler.getLooper());
    }

    @MainThread
    void setListener(@Nullable WifiP2pDiscovery.PrinterListener discoveryListener) {
        this.discoveryListener = discoveryListener;
    }

    @MainThread
    @DiscoveryStateDef
    int getState() {
        return this.discoveryState;
    }

    @WorkerThread
    void onPeersChanged(@NonNull final Intent intent) {
        if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) {
            Logger.info(LOG_TAG, "WiFi Direct: Peers changed");
            handlePeersIntent(intent);
        }
    }

    @WorkerThread
    private void handlePeersIntent(@NonNull Intent intent) {
        // From API 18 the broadcast carries the device list, while older versions must ask for it
        // explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WifiP2pDeviceList deviceList = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            if (deviceList != null) {
                updatePeers(deviceList);
            }
        } else if (!requestingPeers) {
            Logger.info(LOG_TAG, "WiFi Direct: Requesting peers");
            requestingPeers = true;
            int status = scheduler.owner.requestPeers(peerListListener);
            if (status != WifiP2pDiscovery.RESULT_OK) {
                Logger.error(LOG_TAG, "WiFi Direct: Error requesting peers");
                requestingPeers = false;
            }
        }
    }

    @WorkerThread
    private void updatePeers(@NonNull WifiP2pDeviceList deviceList) {
        Collection<WifiP2pDevice> newDevices = Collections.unmodifiableCollection(deviceList.getDeviceList());
        // changed starts true, so the first list, a replacement of an empty list, and an empty new
        // list against existing peers are all reported.
        boolean changed = true;
        if (peers != null && !peers.isEmpty()) {
            // Merge old devices and new devices
            if (newDevices != null && !newDevices.isEmpty()) {
                List<WifiP2pDevice> mergedDevices = new LinkedList<>();
                // The result of PeerFilter.addNewDevices decides whether peers is replaced by the
                // merged list and whether the report is made.
                changed = PeerFilter.addNewDevices(peers, newDevices, mergedDevices);
                if (changed) {
                    peers = Collections.unmodifiableList(mergedDevices);
                }
            }
        } else {
            peers = newDevices;
        }
        // Report new devices or peers that have not been reported yet
        if ((changed || reportPending) && peers != null) {
            reportPending = false;
            reportPeers(peers);
        } else {
            Logger.error(LOG_TAG, "WiFi Direct: Devices are not modified, skip report");
        }
    }

    @MainThread
    Collection<? extends WifiP2pDevice> getDevices() {
        return devices;
    }

    @MainThread
    Collection<? extends WifiP2pDevice> getDevicesSnapshot() {
        return devicesSnapshot;
    }

    @MainThread
    boolean hasPreferredDevice() {
        return preferredDeviceName != null;
    }

    @MainThread
    @Nullable
    String getPreferredDeviceName() {
        return preferredDeviceName;
    }

    private void reportPeers(@NonNull Collection<WifiP2pDevice> peers) {
        PeerFilter.reportPeers("WiFi Direct: Reporting discovered peers - ", peers);
        List<WifiP2pPrinter> printers = new ArrayList<>(peers.size());
        String preferredDeviceName = null;
        for (WifiP2pDevice peer : peers) {
            if (PeerFilter.isPrinterPeer(peer)) {
                printers.add(new WifiP2pPrinter(peer));
                // The preferred name is that of the first printer peer in CONNECTED status, in
                // iteration order.
                if (preferredDeviceName == null && peer.status == WifiP2pDevice.CONNECTED) {
                    preferredDeviceName = peer.deviceName;
                }
            }
        }
        Collection<WifiP2pDevice> devices = Collections.unmodifiableCollection(peers);
        final String finalPreferredDeviceName = preferredDeviceName;
        // The results are published under the discovery token, so stopDiscovery discards reports
        // that have not run yet.
        scheduler.postDiscovery(new Runnable() {
            @Override
            public void run() {
                WifiDirectDiscovery.this.devices = devices;
                WifiDirectDiscovery.this.devicesSnapshot = peers;
                WifiDirectDiscovery.this.preferredDeviceName = finalPreferredDeviceName;
                if (discoveryListener != null) {
                    discoveryListener.onPrintersUpdated(printers);
                }
            }
        });
    }

    @MainThread
    void startDiscovery() {
        // Cached peers are re-reported on every call, even when discovery is already running.
        // discoverPeers is issued only from IDLE.
        handler.post(reportRunnable);
        if (discoveryState == STATE_IDLE) {
            Logger.error(LOG_TAG, "WiFi Direct: Starting discovery");
            int status = scheduler.owner.discoverPeers(discoveryActionListener);
            if (status == WifiP2pDiscovery.RESULT_OK) {
                discoveryState = STATE_ACTIVE;
            } else if (discoveryListener != null) {
                // A rejected discoverPeers leaves the state IDLE and passes the status to the
                // listener in an event.
                discoveryListener.onDiscoveryEvent(new ConnectionEvents.ConnectionEvent(status));
            }
        }
    }

    @MainThread
    void stopDiscovery() {
        if (discoveryState != STATE_IDLE) {
            Logger.error(LOG_TAG, "WiFi Direct: Stopping discovery");
            scheduler.owner.stopPeerDiscovery(PeerFilter.EMPTY_LISTENER);
            // This also drops queued reports, pending restarts and printer-lookup results that
            // share the discovery token.
            scheduler.cancelDiscovery();
            discoveryState = STATE_IDLE;
        }
    }

    @MainThread
    void clearPeers() {
        // peers is reset at the front of this handler's queue so that the reset comes before any
        // queued reportRunnable. The published fields are cleared at once.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                peers = null;
            }
        });
        devices = null;
        devicesSnapshot = null;
    }

    private final Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            if (peers != null) {
                reportPeers(peers);
            }
        }
    };

    private final WifiP2pManager.ActionListener discoveryActionListener = new WifiP2pManager.ActionListener() {
        private static final String LISTENER_TAG = "WiFiDirectManager.DiscoveryActionListener";

        @Override
        public void onSuccess() {
            scheduler.postDiscovery(new Runnable() {
                @Override
                public void run() {
                    // A stopDiscovery in the meantime leaves the state IDLE, so only a running
                    // discovery moves to RESTARTING.
                    if (discoveryState != STATE_IDLE) {
                        discoveryState = STATE_RESTARTING;
                    }
                }
            });
        }

        @Override
        public void onFailure(final int reason) {
            // For example, a busy failure retries after 5000 ms if discovery was not stopped.
            // Resetting to IDLE first lets startDiscovery pass its idle check.
            if (reason != WifiP2pManager.P2P_UNSUPPORTED) {
                Logger.error(LISTENER_TAG, "WiFi Direct: Discovery failure (busy). Schedule restart");
                scheduler.postDiscoveryDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (discoveryState != STATE_IDLE) {
                            discoveryState = STATE_IDLE;
                            startDiscovery();
                        }
                    }
                }, RESTART_DELAY_MS);
            } else {
                Logger.error(LISTENER_TAG, "WiFi Direct: Discovery faiulure " + reason);
                final ConnectionEvents.ConnectionEvent event = new ConnectionEvents.ConnectionEvent(8, reason);
                scheduler.postDiscovery(new Runnable() {
                    @Override
                    public void run() {
                        // When P2P is unsupported, discovery is not retried. The state goes to
                        // IDLE and the listener gets event 8 with the reason.
                        discoveryState = STATE_IDLE;
                        if (discoveryListener != null) {
                            discoveryListener.onDiscoveryEvent(event);
                        }
                    }
                });
            }
        }
    };

    private boolean reportPending;
    private final WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            requestingPeers = false;
            if (peers != null) {
                updatePeers(peers);
            }
        }
    };
}
