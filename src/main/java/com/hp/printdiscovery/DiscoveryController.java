/*
 * startDiscovery copies the client's list and gives it to a new worker thread, which turns each
 * entry into a NetworkDevice and passes those that resolve to the listener. stopDiscovery
 * interrupts that thread, which then stops before its next entry. restartDiscovery runs stop and
 * then start with the new list.
 */
package com.hp.printdiscovery;

import android.os.Bundle;
import android.text.TextUtils;

import com.hp.discovery.net.NetworkDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Directed discovery: the client names printers by address (each a Bundle holding
 * "device.discovery.device_address", and optionally the device name, port and "pingPrinter");
 * each address that resolves is reported as a device, on a thread of its own.
 */
public class DiscoveryController {
    private final DiscoveryListener listener;
    private Thread worker;

    public DiscoveryController(DiscoveryListener listener) {
        this.listener = listener;
    }

    public synchronized void startDiscovery(final ArrayList<Bundle> devices) {
        if (devices == null || devices.isEmpty()) {
            return;
        }
        // Copied so that later changes to the caller's list do not reach the running thread.
        final ArrayList<Bundle> list = new ArrayList<Bundle>(devices);
        worker = new Thread("DirectedDiscovery") {
            @Override
            public void run() {
                for (Bundle entry : list) {
                    // The interrupt is checked only between entries, so an address lookup in
                    // progress finishes, and its device is still reported.
                    if (isInterrupted()) {
                        return;
                    }
                    NetworkDevice device = toDevice(entry);
                    if (device != null) {
                        listener.onDeviceDiscovered(device);
                    }
                }
            }
        };
        worker.start();
    }

    /**
     * Null when the entry names no address, or one that does not resolve.
     */
    static NetworkDevice toDevice(Bundle entry) {
        String address = entry.getString("device.discovery.device_address");
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        try {
            // getByName may query DNS for a host name, which is why this runs on the worker
            // thread.
            InetAddress inetAddress = InetAddress.getByName(address);
            String name = entry.getString("device.discovery.device_name", address);
            // The name falls back to the address and the port to 0; the attributes are a copy of
            // the whole entry, so keys such as "pingPrinter" travel with the device.
            return new NetworkDevice(inetAddress, name, null, entry.getInt("port", 0), new Bundle(entry));
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public synchronized void stopDiscovery() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    public void restartDiscovery(ArrayList<Bundle> devices) {
        stopDiscovery();
        startDiscovery(devices);
    }
}
