/*
 * Unlike ConnectionHandler's methods, these take no arguments, so an implementation must hold its
 * own target and context.
 */
package com.hp.wifi.connection;

/**
 * One way of joining a printer's network: connect, undo the change, stop waiting for the result.
 */
public interface ConnectionStrategy {
    void connect();

    /**
     * Returns the device to the network it used before connect.
     */
    void restore();

    void stopListening();

    boolean isConnectedToTarget();
}
