/*
 * Both calls are keyed by server address, so results from several DNS servers can be told apart.
 */
package com.hp.discovery;

import java.util.Set;

/**
 * Told what each DNS server's service search found, and when it is done.
 */
public interface DiscoveryCallback {
    void onServicesFound(String serverAddress, Set<String> services);

    void onTaskFinished(String serverAddress);
}
