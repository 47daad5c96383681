/*
 * Carries one parsed reply from a protocol parser to the discovery code, and the key tells which
 * protocol's fields the bundle holds. The fields are final, but the bundle itself can still be
 * changed.
 */
package com.hp.discovery.core;

import android.os.Bundle;

import java.net.InetAddress;

/**
 * One device's answer to a discovery probe: who answered, the protocol key (such as "SNMP-UDP")
 * and what the answer said, as a bundle.
 */
public class DiscoveryPacket {
    public final InetAddress address;
    public final String key;
    public final Bundle bundle;

    public DiscoveryPacket(InetAddress address, String key, Bundle bundle) {
        this.address = address;
        this.key = key;
        this.bundle = bundle;
    }
}
