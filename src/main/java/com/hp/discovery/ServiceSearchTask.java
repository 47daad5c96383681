/*
 * Searches one DNS server. It asks DnsClient which names the server's browse domains point to,
 * then tells the listener which configured domains appear among them and that the task has
 * finished. When autoConnect is on, it starts one PollingDiscoveryTask per found name. Child tasks
 * are kept in a list under its own lock, so stop can cancel this task and then every child it
 * started.
 */
package com.hp.discovery;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hp.sdk.core.TaskRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceSearchTask extends DiscoveryTask {
    private final String TAG = getClass().getSimpleName();

    /**
     * Domains and host names merged in the constructor; they drive both the browse queries and the
     * match report.
     */
    private Set<String> domains = new HashSet<>();
    private List<DiscoveryTask> tasks = new ArrayList<>();
    private DiscoveryCallback listener;
    private List<String> reverseLookupAddresses;
    private boolean autoConnect;

    /**
     * Copies domains and hostNames into one set, so either may be null. listener receives status
     * reports, while targetCallback becomes the callback for found devices, both here and in the
     * child tasks.
     */
    public ServiceSearchTask(DiscoveryCallback listener, String serverIp, String[] searchDomains, Set<String> domains, DiscoveryManager targetCallback, List<String> reverseLookupAddresses, Set<String> hostNames, boolean autoConnect) {
        super(serverIp, targetCallback, searchDomains);
        this.listener = listener;
        if (domains != null) {
            this.domains.addAll(domains);
        }
        if (hostNames != null) {
            this.domains.addAll(hostNames);
        }
        this.reverseLookupAddresses = reverseLookupAddresses;
        this.autoConnect = autoConnect;
    }

    /**
     * True if any found name contains the domain text; for example, "example.local" matches
     * "b._dns-sd._udp.example.local".
     */
    private boolean matchesDomain(final String searchDomain, Set<String> allFoundServices) {
        if (allFoundServices == null || allFoundServices.isEmpty()) {
            return false;
        }
        for (String foundService : allFoundServices) {
            if (foundService.contains(searchDomain)) {
                Log.d(TAG, "isSearchDomainFound(), server IP: " + serverIp + ", foundService: " + foundService
                        + ", searchDomain: " + searchDomain);
                return true;
            }
        }
        return false;
    }

    /**
     * onServicesFound is sent only when something was found, and its set may be empty if no domain
     * matches. onTaskFinished is always sent when there is a listener, even after an I/O error, so
     * the manager's finished count still reaches the total.
     */
    protected Void discover(Void... voids) {
        Set<String> allFoundServices = null;
        if (dnsClient != null) {
            allFoundServices = dnsClient.findServices(serverIp, domains, reverseLookupAddresses);
        }
        if (listener != null) {
            Set<String> foundServices = new HashSet<>();
            if (allFoundServices != null && !allFoundServices.isEmpty()) {
                for (String searchDomain : domains) {
                    if (matchesDomain(searchDomain, allFoundServices)) {
                        foundServices.add(searchDomain);
                    }
                }
                listener.onServicesFound(serverIp, foundServices);
            }
            listener.onTaskFinished(serverIp);
        }
        // Each found name becomes the service name of its own polling task; for example, two names
        // give two tasks, each querying this server every 30 seconds.
        if (autoConnect && allFoundServices != null && !allFoundServices.isEmpty()) {
            for (final String name : allFoundServices) {
                synchronized (tasks) {
                    if (!isCancelled()) {
                        final PollingDiscoveryTask task = new PollingDiscoveryTask(serverIp, callback, searchDomains, name);
                        // The task is listed before it is posted, so stop can reach it even if it
                        // has not started yet.
                        tasks.add(task);
                        // TaskRunner.execute is called on the main looper's thread, not on this
                        // background thread.
                        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TaskRunner.execute(task);
                            }
                        });
                    }
                }
            }
        }
        return null;
    }

    /**
     * Cancels this task, so it starts no more child polling tasks, then stops those it started.
     */
    @Override
    public void stop() {
        synchronized (tasks) {
            cancel(true);
            for (DiscoveryTask task : tasks) {
                task.stop();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return discover(voids);
    }
}
