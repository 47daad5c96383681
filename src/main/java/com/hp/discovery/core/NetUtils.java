/*
 * Picks the destination of a discovery probe. A non-null probe address setting wins and is
 * resolved as given. Otherwise the broadcast address of the current Wi-Fi network is computed from
 * its DHCP data. When there is no Wi-Fi manager, no DHCP data or no assigned address, it falls
 * back to the limited broadcast address.
 */
package com.hp.discovery.core;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Where discovery probes go: the Wi-Fi network's broadcast address, or the address of the
 * "discovery_probe_address" setting.
 */
public final class NetUtils {
    public static final String PROBE_ADDRESS_KEY = "discovery_probe_address";

    private NetUtils() {
    }

    public static InetAddress getAddress(Context context) throws UnknownHostException {
        String configured = PreferenceManager.getDefaultSharedPreferences(context).getString(PROBE_ADDRESS_KEY, null);
        if (configured != null) {
            // getByName may do a DNS lookup when the setting holds a host name, and it throws
            // UnknownHostException when that name cannot be resolved.
            return InetAddress.getByName(configured);
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;
        // An ipAddress of 0 means no address is assigned, so no subnet can be derived from it.
        if (dhcp == null || dhcp.ipAddress == 0) {
            return InetAddress.getByName("255.255.255.255");
        }
        // DhcpInfo holds addresses with the first octet in the lowest byte
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (broadcast >> (i * 8));
        }
        return InetAddress.getByAddress(bytes);
    }
}
