/*
 * Looks up the network interface a discovery should use by name, with no name meaning the default
 * interface.
 */
package com.hp.net.discovery;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.NetworkInterface;

/**
 * Finds the network interface a discovery runs on.
 */
public final class NetworkInterfaceHelper {
    private NetworkInterfaceHelper() {
    }

    /**
     * The interface of the given name; null for no name, which means the default interface.
     */
    public static NetworkInterface findInterface(Context context, String name) throws IOException {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // An unknown name is an error, unlike a missing one: it throws IOException instead of
        // falling back to the default.
        NetworkInterface networkInterface = NetworkInterface.getByName(name);
        if (networkInterface == null) {
            throw new IOException("no network interface " + name);
        }
        return networkInterface;
    }
}
