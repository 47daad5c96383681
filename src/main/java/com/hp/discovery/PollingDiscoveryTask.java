/*
 * Runs dnsClient.discover for one service name against one server in a loop until cancelled, so
 * devices that appear later are still reported through the manager.
 */
package com.hp.discovery;

import android.util.Log;

/**
 *
 * PollingDiscoveryTask repeatedly makes DNS queries for one service and pauses 30 seconds between rounds.
 */
public class PollingDiscoveryTask extends DiscoveryTask {
    private static final String TAG = PollingDiscoveryTask.class.getSimpleName();
    private String serviceName;

    public PollingDiscoveryTask(String serverIp, DiscoveryManager cb, String[] searchDomains, String serviceName) {
        super(serverIp, cb, searchDomains);
        this.serviceName = serviceName;
    }

    /**
     * Each round rebuilds the query names from the search domains and runs a full resolution.
     * isCancelled is checked only at the top of the loop. A false result from pause means the
     * sleep was interrupted, and it cancels the task so the loop ends.
     */
    protected Void discover(Void... voids) {
        while (!isCancelled()) {
            if (dnsClient != null) {
                Log.v(TAG, "discovery: " + serverIp + " -> " + serviceName);
                byte[][] queryNames = dnsClient.buildQueryNames(serviceName);
                dnsClient.discover(queryNames, serverIp);
            }
            if (!pause(30 * 1000)) {
                cancel(true);
            }
        }
        return null;
    }

    /**
     * cancel(true) also interrupts the running thread, which wakes the pause and ends the loop.
     */
    @Override
    public void stop() {
        cancel(true);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return discover(voids);
    }
}
