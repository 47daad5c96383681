/*
 * The interface that discoveries of the print service share; set the callback before start, since
 * the implementation shown drops events while it has none.
 */
package com.hp.net.discovery;

/**
 * A discovery of printers on the local network that reports what it finds to its callback.
 */
public interface DeviceDiscovery {
    void setCallback(DiscoveryCallback callback);

    void start();

    void stop();

    /**
     * Starts over; with stopActiveDiscovery the running search is ended first.
     */
    void restart(boolean stopActiveDiscovery);
}
