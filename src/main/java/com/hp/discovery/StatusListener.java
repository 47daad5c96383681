/*
 * Callback contract for a discovery that only reports: service names arrive grouped by the address
 * of the server that announced them, and a separate call marks the end.
 */
package com.hp.discovery;

import java.util.Set;

/**
 * Follows a DNS-SD discovery without connecting to what it finds: the services of each server,
 * and the end of all searches.
 */
public interface StatusListener {
    void onServicesFound(String serverAddress, Set<String> services);

    void onAllTasksFinished();
}
