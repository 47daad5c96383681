/*
 * Callback of a DNS-SD search through DNS servers that reports resolved services and the case
 * where no server answered; the DeviceListener device event is routed to onServiceResolved.
 */
package com.hp.net.discovery.dnssd;

import com.hp.discovery.DeviceListener;
import com.hp.discovery.net.NetworkDevice;

/**
 * Results of a DNS-SD search through the configured DNS servers.
 */
public interface DnsSdCallback extends DeviceListener {
    /**
     * No DNS server answered.
     */
    void onNoServer();

    void onServiceResolved(NetworkDevice device);

    /** A device the DNS-SD discovery resolved. */
    @Override
    default void onDeviceFound(com.hp.sdk.core.NetworkDevice device) {
        onServiceResolved(device);
    }
}
