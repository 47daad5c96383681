/*
 * Adapts the platform's NsdServiceInfo to the shared network device type. The constructor checks
 * that the service was resolved, copies its TXT attributes into a Bundle of UTF-8 strings, and
 * passes address, name, type and port up. The getBundle overloads then read those attributes, or a
 * nested protocol bundle stored among them.
 */
package com.hp.discovery.core;

import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;

import java.util.Map;

/**
 * A device a discovery provider found: the network device, whose attributes hold the TXT record
 * of a DNS-SD service, and one bundle per protocol that reported more about it (such as SNMP).
 */
public class NetworkDevice extends com.hp.discovery.net.NetworkDevice {

    /** A resolved DNS-SD service; throws IllegalArgumentException when it has no address. */
    public NetworkDevice(NsdServiceInfo info) {
        // Arguments are evaluated left to right, so an unresolved service fails in requireHost
        // before any attribute is copied.
        super(requireHost(info), info.getServiceName(), info.getServiceType(), info.getPort(), toBundle(info));
    }

    private static java.net.InetAddress requireHost(NsdServiceInfo info) {
        if (info.getHost() == null) {
            throw new IllegalArgumentException("Service is not resolved: " + info.getServiceName());
        }
        return info.getHost();
    }

    private static Bundle toBundle(NsdServiceInfo info) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, byte[]> entry : info.getAttributes().entrySet()) {
            // TXT keys present without a value map to null and are dropped, so they do not appear
            // in the bundle at all.
            if (entry.getValue() != null) {
                bundle.putString(entry.getKey(), new String(entry.getValue(), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return bundle;
    }

    /** The device's attributes. */
    public Bundle getBundle() {
        return getAttributes();
    }

    /** What one protocol (such as "SNMP-UDP") reported about the device, or null. */
    public Bundle getBundle(String key) {
        // Reads the nested bundle stored under key in the same attributes. It also returns null
        // when that key holds a string, such as a TXT entry of the same name.
        return getAttributes().getBundle(key);
    }
}
