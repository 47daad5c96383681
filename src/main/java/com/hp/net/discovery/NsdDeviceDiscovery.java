/*
 * Browses for IPP and IPPS printers through NsdManager, with one DiscoveryListener per service
 * type. Each service found is resolved one at a time through a queue guarded by pendingResolves. A
 * resolved service that has a host becomes a NetworkDevice, which is stored in found under its
 * name-and-type key and reported through the callback. Lost services are looked up by the same
 * key, removed and reported. stop ends every browse and forgets its listeners, and restart starts
 * a new browse only when no listener is left.
 */
package com.hp.net.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;

import com.hp.discovery.net.NetworkDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds printers by multicast DNS-SD browsing for IPP services through the platform's network
 * service discovery; each resolved service becomes a NetworkDevice.
 */
public class NsdDeviceDiscovery implements DeviceDiscovery {
    /**
     * Plain and TLS IPP are browsed separately, each with its own listener.
     */
    private static final String[] SERVICE_TYPES = {"_ipp._tcp", "_ipps._tcp"};

    private final Context context;
    private final boolean activeDiscovery;
    private final String networkInterfaceName;
    /**
     * Holds the listeners of the browses started; stop needs these same objects to end them, and
     * an empty list is how restart tells that nothing runs.
     */
    private final List<NsdManager.DiscoveryListener> listeners = new ArrayList<NsdManager.DiscoveryListener>();
    /**
     * Keyed by key(), name plus type, so one printer name seen under both _ipp and _ipps makes two
     * entries.
     */
    private final Map<String, NetworkDevice> found = new HashMap<String, NetworkDevice>();
    private final List<NsdServiceInfo> pendingResolves = new ArrayList<NsdServiceInfo>();
    /**
     * True while a resolveService call is outstanding; services found meanwhile wait in
     * pendingResolves, whose lock guards both.
     */
    private boolean resolving;
    private DiscoveryCallback callback;

    public NsdDeviceDiscovery(Context context, boolean activeDiscovery, String networkInterfaceName) {
        this.context = context;
        this.activeDiscovery = activeDiscovery;
        this.networkInterfaceName = networkInterfaceName;
    }

    @Override
    public void setCallback(DiscoveryCallback callback) {
        this.callback = callback;
    }

    private NsdManager manager() {
        // Fetched on each use; null when the platform offers no NSD service.
        return (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    @Override
    public synchronized void start() {
        NsdManager manager = manager();
        // Without an NSD manager, failure is reported and nothing starts.
        if (manager == null) {
            if (callback != null) callback.onDiscoveryFailed();
            return;
        }
        // With activeDiscovery false, start returns before any browse, so the listener list stays
        // empty.
        if (!activeDiscovery) {
            return;
        }
        for (final String type : SERVICE_TYPES) {
            NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    if (callback != null) callback.onDiscoveryFailed();
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                }

                @Override
                public void onDiscoveryStarted(String serviceType) {
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    if (callback != null) callback.onDiscoveryStopped();
                }

                @Override
                public void onServiceFound(NsdServiceInfo serviceInfo) {
                    resolve(serviceInfo);
                }

                @Override
                public void onServiceLost(NsdServiceInfo serviceInfo) {
                    NetworkDevice device;
                    // Insertion and removal both lock found, because they come from separate
                    // listener callbacks.
                    synchronized (found) {
                        device = found.remove(key(serviceInfo));
                    }
                    // A lost service that never resolved has no entry and gives no event.
                    if (callback != null && device != null) {
                        callback.onDeviceRemoved(device);
                    }
                }
            };
            listeners.add(listener);
            manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
        }
    }

    /**
     * Starts one resolve, or queues the service when one is outstanding; the flag is tested and
     * set under the lock, so two callers cannot both start.
     */
    private void resolve(NsdServiceInfo found) {
        synchronized (pendingResolves) {
            if (resolving) {
                pendingResolves.add(found);
                return;
            }
            resolving = true;
        }
        // The resolve call runs outside the lock, and both outcomes call resolveNext, so a failure
        // still lets the queue drain.
        manager().resolveService(found, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                resolveNext();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // A resolved service without a host is skipped, since toDevice reads the host's
                // name.
                if (serviceInfo.getHost() != null) {
                    NetworkDevice device = toDevice(serviceInfo);
                    synchronized (NsdDeviceDiscovery.this.found) {
                        NsdDeviceDiscovery.this.found.put(key(serviceInfo), device);
                    }
                    if (callback != null) {
                        callback.onDeviceFound(device);
                    }
                }
                resolveNext();
            }
        });
    }

    /**
     * Clears the flag and takes the queue head under one lock, then resolve sets the flag again:
     * with A resolving and B, C queued, A's finish resolves B, B's resolves C, and C's finds the
     * queue empty and leaves the flag false.
     */
    private void resolveNext() {
        NsdServiceInfo next;
        synchronized (pendingResolves) {
            resolving = false;
            if (pendingResolves.isEmpty()) {
                return;
            }
            next = pendingResolves.remove(0);
        }
        resolve(next);
    }

    private static String key(NsdServiceInfo info) {
        String type = info.getServiceType();
        // Leading and trailing dots of the type are dropped: name "Printer" with type
        // "._ipp._tcp." gives "Printer|_ipp._tcp", and a null type gives "Printer|".
        return info.getServiceName() + "|" + (type != null ? type.replaceAll("^\\.+|\\.+$", "") : "");
    }

    /**
     * The resolved service as a device that offers this one service; the TXT record keys become
     * its attributes.
     */
    static NetworkDevice toDevice(NsdServiceInfo info) {
        // TXT values are decoded as UTF-8, and a key with no value is stored with a null string.
        Bundle attributes = new Bundle();
        Map<String, byte[]> txt = info.getAttributes();
        if (txt != null) {
            for (Map.Entry<String, byte[]> entry : txt.entrySet()) {
                attributes.putString(entry.getKey(),
                        entry.getValue() != null ? new String(entry.getValue(), StandardCharsets.UTF_8) : null);
            }
        }
        String type = info.getServiceType();
        if (type != null) {
            // The same dot trimming as key(), so the device type matches the found-map key.
            type = type.replaceAll("^\\.+|\\.+$", "");
        }
        // A service entry is built from the same values and added to the device's services at the
        // end.
        NetworkDevice service = new NetworkDevice(info.getHost(), info.getServiceName(), type, info.getPort(), attributes);
        service.setBonjourName(info.getServiceName());
        service.setBonjourDomainName("local.");
        service.setHostname(info.getHost().getHostName());
        NetworkDevice device = new NetworkDevice(info.getHost(), info.getServiceName(), type, info.getPort(), attributes);
        device.setBonjourName(info.getServiceName());
        device.setBonjourDomainName("local.");
        device.setHostname(info.getHost().getHostName());
        // The "product" and "UUID" TXT keys give the product id and fingerprint, and a missing key
        // leaves null.
        device.setProductId(attributes.getString("product"));
        device.setFingerprint(attributes.getString("UUID"));
        device.setDiscoveryProtocol("mdns");
        device.getServices().add(service);
        return device;
    }

    @Override
    public synchronized void stop() {
        NsdManager manager = manager();
        // The exception is caught per listener, so one browse that never started does not keep the
        // others from being stopped.
        for (NsdManager.DiscoveryListener listener : listeners) {
            if (manager != null) {
                try {
                    manager.stopServiceDiscovery(listener);
                } catch (IllegalArgumentException e) {
                    // this listener's discovery never started
                }
            }
        }
        // Emptying the list lets the next restart call start again.
        listeners.clear();
    }

    @Override
    public void restart(boolean stopActiveDiscovery) {
        if (stopActiveDiscovery) {
            stop();
        }
        if (listeners.isEmpty()) {
            start();
        }
    }
}
