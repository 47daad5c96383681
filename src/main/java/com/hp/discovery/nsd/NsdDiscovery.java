/*
 * Discovers DNS-SD services for a fixed list of service types through the platform NsdManager and
 * exposes the resolved ones as NetworkDevice objects. start registers one discovery listener per
 * type; each found service is handed to the shared NsdResolveQueue, which reports back through
 * onResolved, while lost services are dequeued and dropped from the map. The resolved map, the
 * listener list and every change notification are handled under lock, and pause tears all of it
 * down.
 */
package com.hp.discovery.nsd;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.hp.discovery.core.DiscoveryBase;
import com.hp.discovery.core.NetworkDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NsdDiscovery extends DiscoveryBase implements NsdResolveQueue.ServiceInfoListener {

    /**
     * Guards services and listeners across start, pause, getDevices and the found, lost and
     * resolved callbacks.
     */
    protected final Object lock = new Object();
    protected final NsdManager nsdManager;
    private final NsdResolveQueue resolver;
    private final String[] serviceTypes;
    /**
     * Resolved services keyed by service name followed by service type; insertion order fixes the
     * order in which getDevices returns them.
     */
    private final LinkedHashMap<String, NsdServiceInfo> services = new LinkedHashMap<String, NsdServiceInfo>();
    private List<NsdManager.DiscoveryListener> listeners = new ArrayList<NsdManager.DiscoveryListener>();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public NsdDiscovery(Context context, String[] serviceTypes) {
        nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        this.serviceTypes = serviceTypes;
        // Only the first call creates the shared queue, so later instances reuse the NsdManager it
        // was built with.
        NsdResolveQueue.init(nsdManager);
        resolver = NsdResolveQueue.getInstance();
    }

    @Override
    public void stop() {
        pause();
    }

    @Override
    public void onResolved(NsdServiceInfo serviceInfo) {
        synchronized (lock) {
            if (serviceInfo != null) {
                // For name "Printer" and type "_ipp._tcp." the key is "Printer_ipp._tcp.".
                String key = serviceInfo.getServiceName() + serviceInfo.getServiceType();
                // put returns null only for a new key, so a service that is resolved again
                // replaces its info without a second notification.
                if (services.put(key, serviceInfo) == null) {
                    notifyChanged();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return 5353; // port number
    }

    @Override
    public void start() {
        synchronized (lock) {
            // Stops and forgets any earlier discovery first, so calling start twice does not leave
            // duplicate listeners running.
            pause();
            for (String serviceType : serviceTypes) {
                // Each type gets its own listener object because stopServiceDiscovery identifies a
                // discovery by the listener that was passed to discoverServices.
                NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {

                    @Override
                    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    }

                    @Override
                    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    }

                    @Override
                    public void onDiscoveryStarted(String serviceType) {
                    }

                    @Override
                    public void onDiscoveryStopped(String serviceType) {
                    }

                    @Override
                    public void onServiceFound(NsdServiceInfo serviceInfo) {
                        // Resolution is not done here; the shared queue resolves services one
                        // after another and calls onResolved with the result.
                        resolver.enqueue(serviceInfo, NsdDiscovery.this);
                    }

                    @Override
                    public void onServiceLost(NsdServiceInfo serviceInfo) {
                        // Drops the service's queued or in-flight resolve first, so its result is
                        // not delivered after it has been lost.
                        resolver.dequeue(serviceInfo, NsdDiscovery.this);
                        synchronized (lock) {
                            String key = serviceInfo.getServiceName() + serviceInfo.getServiceType();
                            if (services.remove(key) != null) {
                                notifyChanged();
                            }
                        }
                    }
                };
                nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
                listeners.add(listener);
            }
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            for (NsdManager.DiscoveryListener listener : listeners) {
                nsdManager.stopServiceDiscovery(listener);
            }
            // clear empties the whole shared queue, including requests queued by other listeners
            // of it.
            resolver.clear();
            services.clear();
            listeners.clear();
        }
    }

    @Override
    public List<NetworkDevice> getDevices() {
        synchronized (lock) {
            // Builds a new list under the lock, so callers get a snapshot that later changes to
            // services do not alter.
            final ArrayList<NetworkDevice> results = new ArrayList<NetworkDevice>();
            for (NsdServiceInfo info : services.values()) {
                try {
                    results.add(new NetworkDevice(info));
                } catch (IllegalArgumentException ex) {
                    // skip services that cannot be converted
                }
            }
            return results;
        }
    }

}
