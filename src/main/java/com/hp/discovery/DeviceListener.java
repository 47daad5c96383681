/*
 * A single-method callback, so a lambda can implement it.
 */
package com.hp.discovery;

import com.hp.sdk.core.NetworkDevice;

/**
 * Told about each device a DNS-SD discovery resolves.
 */
public interface DeviceListener {
    void onDeviceFound(NetworkDevice device);
}
