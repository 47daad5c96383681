/*
 * Shadows WifiP2pManager for the tests that name it in @Config. It answers peer discovery,
 * stopping and cancelling with immediate success, and answers peer requests with an empty list;
 * all other calls keep ShadowWifiP2pManager's behaviour. Each answer runs synchronously on the
 * caller's thread and is skipped when the listener is null.
 */
package com.hp.android.print.printer.discovery.p2p;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Robolectric's Wi-Fi Direct manager with the peer calls it leaves to the framework: peer
 * discovery starts and stops at once; peers arrive with the PEERS_CHANGED broadcast, so a request
 * for them finds none yet.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pPeers extends ShadowWifiP2pManager {

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        if (listener != null) {
            // A new empty list on every request, so peers reach the app only through the
            // PEERS_CHANGED broadcast a test sends.
            listener.onPeersAvailable(new WifiP2pDeviceList());
        }
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
