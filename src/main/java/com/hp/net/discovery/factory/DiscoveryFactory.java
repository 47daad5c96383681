/*
 * Gives callers a DeviceDiscovery without naming its class; every call builds a new
 * NsdDeviceDiscovery from the three arguments, so each discovery keeps its own listeners and found
 * devices.
 */
package com.hp.net.discovery.factory;

import android.content.Context;

import com.hp.net.discovery.DeviceDiscovery;
import com.hp.net.discovery.NsdDeviceDiscovery;

/**
 * Makes the device discovery the print service runs.
 */
public final class DiscoveryFactory {
    private DiscoveryFactory() {
    }

    /**
     * @param activeDiscovery whether the search actively browses the network, or only keeps
     *                        reporting what it already knows
     * @param networkInterfaceName multicast interface, or null for the default one
     */
    public static DeviceDiscovery create(Context context, boolean activeDiscovery, String networkInterfaceName) {
        return new NsdDeviceDiscovery(context, activeDiscovery, networkInterfaceName);
    }
}
