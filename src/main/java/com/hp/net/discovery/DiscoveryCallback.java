/*
 * Receives what a DeviceDiscovery reports: devices appearing and vanishing, and the end or failure
 * of the search.
 */
package com.hp.net.discovery;

import com.hp.discovery.net.NetworkDevice;

/**
 * Events of a running device discovery.
 */
public interface DiscoveryCallback {
    void onDeviceFound(NetworkDevice device);

    void onDeviceRemoved(NetworkDevice device);

    void onActiveDiscoveryDone();

    void onDiscoveryStopped();

    void onDiscoveryFailed();
}
