/*
 * Callbacks for discovery events: a device found or lost, and the search starting, finishing or
 * being stopped.
 */
package com.hp.discovery.core;

public interface DiscoveryListener {

    public void onDeviceFound(NetworkDevice device);

    public void onDeviceLost(NetworkDevice device);

    void onStart();

    void onFinish();

    void onStop();
}
