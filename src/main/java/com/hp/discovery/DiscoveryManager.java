/*
 * Coordinates DNS-SD discovery across several DNS servers. start() runs a root background task
 * that loads saved DiscoveryRequest entries, merges them with the caller's server addresses and
 * host names, and starts one ServiceSearchTask per distinct server. Those tasks report back
 * through this class: found devices go into a shared list and on to the DeviceListener, while
 * found services and the end of all tasks go to the StatusListener. The constructor used decides
 * the mode: with a StatusListener auto-connect is off, and with a DeviceListener the search tasks
 * go on to poll each found service.
 */
package com.hp.discovery;

import android.content.Context;

import com.hp.sdk.core.NetworkDevice;
import com.hp.sdk.core.TaskRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiscoveryManager implements DiscoveryCallback, DeviceRegistry {
    private static final String TAG = DiscoveryManager.class.getSimpleName();

    /**
     * Number of search tasks that have called onTaskFinished since the last start(); compared with
     * the size of tasksByServer to detect the end of a round.
     */
    private int completedTasks;

    /**
     * One search task per server address. Every insert checks for the key under this map's lock,
     * so a server named both by a saved request and by the caller is searched only once.
     */
    private final Map<String, DiscoveryTask> tasksByServer = new HashMap<>();
    /**
     * Root task from the last start(); null before start and after a successful stop.
     */
    private DiscoveryTask discoveryTask;
    /**
     * Devices reported since the last start or stop, guarded by synchronizing on the list itself
     * because search and polling tasks report from background threads.
     */
    private final List<NetworkDevice> devices = new ArrayList<>();
    private DeviceListener listener;
    private StatusListener statusListener;

    public DiscoveryManager(DeviceListener deviceListener) {
        this.listener = deviceListener;
    }

    public DiscoveryManager(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Clears the device list first, so isDeviceAdded reports false from then on. It then stops the
     * root task, which cancels itself and every server task it created. A root task that is
     * already cancelled is left in place.
     */
    public void stop() {
        synchronized (devices) {
            devices.clear();
        }
        if (discoveryTask != null && !discoveryTask.isCancelled()) {
            discoveryTask.stop();
            discoveryTask = null;
        }
    }

    public void start(final Context context, String[] searchTargets, final String[] serverAddresses, final String[] hostNames) {
        // Forgets the previous round's tasks and count, so onTaskFinished compares against this
        // round only.
        tasksByServer.clear();
        completedTasks = 0;
        final String[] searchDomains = searchTargets;

        // The root task has no callback and never queries DNS itself; its only job is to spawn
        // ServiceSearchTasks off the calling thread.
        discoveryTask = new DiscoveryTask("invalid", null, searchDomains) {

            // Makes two passes. Servers named in saved requests come first, each taking that
            // request's aliases as reverse-lookup names and its host names as extra domains. The
            // caller's servers come next, and each takes every host name gathered from the caller
            // and all requests. Example: request A lists server S with host h1, request B lists U
            // with h3, and the caller passes T with h2. S then searches {h2,h1}, U searches
            // {h2,h3} and T searches {h2,h1,h3}.
            private void createTasks(RequestList requestList, String[] searchDomains, Set<String> serverAddresses, Set<String> hostNames) {
                // Polling tasks are started only when no StatusListener was given.
                boolean autoConnect = statusListener == null;
                Set<String> domains = new HashSet<>();
                domains.addAll(hostNames);
                for (DiscoveryRequest discoveryRequest : requestList.getRequests()) {
                    domains.addAll(discoveryRequest.getHostNames());
                    for (String serverAddress : discoveryRequest.getServices()) {
                        synchronized (tasksByServer) {
                            // Checks isCancelled under the same lock that stop() takes, so once
                            // stop has run no new task is added that it would miss.
                            if (!isCancelled() && !tasksByServer.containsKey(serverAddress)) {
                                ServiceSearchTask task = new ServiceSearchTask(DiscoveryManager.this, serverAddress, searchDomains, hostNames, DiscoveryManager.this, discoveryRequest.getAliases(), discoveryRequest.getHostNames(), autoConnect);
                                tasksByServer.put(serverAddress, task);
                                TaskRunner.execute(task);
                            }
                        }
                    }
                }
                for (String serverAddress : serverAddresses) {
                    synchronized (tasksByServer) {
                        if (!isCancelled() && !tasksByServer.containsKey(serverAddress)) {

                            ServiceSearchTask task = new ServiceSearchTask(DiscoveryManager.this, serverAddress,
                                    searchDomains, domains, DiscoveryManager.this, null, null, autoConnect);
                            tasksByServer.put(serverAddress, task);
                            TaskRunner.execute(task);
                        }
                    }
                }
            }

            // Runs on the background thread. Null or empty caller arrays become empty sets, so
            // createTasks never sees null.
            protected Void discover(Void... voids) {
                RequestList requestList = RequestListLoader.load(context);
                Set<String> allServerAddresses = new HashSet<>();
                if (serverAddresses != null && serverAddresses.length > 0) {
                    allServerAddresses.addAll(Arrays.asList(serverAddresses));
                }

                Set<String> allHostNames = new HashSet<>();
                if (hostNames != null && hostNames.length > 0) {
                    allHostNames.addAll(Arrays.asList(hostNames));
                }
                createTasks(requestList, searchDomains, allServerAddresses, allHostNames);
                return null;
            }

            @Override
            public void stop() {
                // Cancels the root task and stops all server tasks under the map lock, which keeps
                // createTasks from adding a task in between.
                synchronized (tasksByServer) {
                    cancel(true);
                    for (DiscoveryTask task : tasksByServer.values()) {
                        task.stop();
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return discover(voids);
            }
        };

        TaskRunner.execute(discoveryTask);
    }

    /**
     * Records the device before forwarding it, so a later isDeviceAdded for the same id already
     * returns true.
     */
    @Override
    public void onDeviceFound(NetworkDevice device) {

        synchronized (devices) {
            devices.add(device);
        }
        listener.onDeviceFound(device);
    }

    @Override
    public void onServicesFound(String serverAddress, Set<String> services) {
        if (statusListener != null) {
            statusListener.onServicesFound(serverAddress, services);
        }
    }

    /**
     * Linear search by device id, where a null id never matches. DnsClient uses it to avoid
     * reporting a device twice.
     */
    @Override
    public boolean isDeviceAdded(String deviceId) {
        synchronized (devices) {
            for (NetworkDevice device : devices) {
                if (deviceId != null && deviceId.equals(device.getDeviceId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls onAllTasksFinished once the finished count equals the number of tasks created. For
     * example, with three servers the third call triggers it.
     */
    @Override
    public void onTaskFinished(String serverAddress) {
        completedTasks++;
        if (tasksByServer.size() == completedTasks && statusListener != null) {
            statusListener.onAllTasksFinished();
        }
    }
}
