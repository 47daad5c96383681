/*
 * Callers can check isDeviceAdded by id before passing a device to onDeviceFound a second time.
 */
package com.hp.discovery;

import com.hp.sdk.core.NetworkDevice;

/**
 * Keeps the devices a discovery has reported, so that each is reported once.
 */
public interface DeviceRegistry {
    void onDeviceFound(NetworkDevice device);

    boolean isDeviceAdded(String deviceId);
}
