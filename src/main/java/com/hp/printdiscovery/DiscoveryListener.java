/*
 * Called on DiscoveryController's worker thread once for each address that resolved.
 */
package com.hp.printdiscovery;

import com.hp.discovery.net.NetworkDevice;

/**
 * Told about each printer of a directed (ping list) discovery that was found.
 */
public interface DiscoveryListener {
    void onDeviceDiscovered(NetworkDevice device);
}
