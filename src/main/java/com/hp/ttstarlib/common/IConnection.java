package com.hp.ttstarlib.common;

/**
 * The connection interface. Any model needs to provide an implementation of this interface to be
 * used with the connection manager.
 *
 */
public interface IConnection
{
    /**
     * Starts the connection establishment based on the current implementation.
     */
    void connect();

    /**
     * Restores the connection state to a point where the transceiver still has authorization for the current connection.
     */
    void restore();

    /**
     * Checks if the current connection already exists.
     *
     * @return <b>true</b> if the connection is alive; <b>false</b> otherwise.
     */
    boolean isConnected();

    /**
     * The method to clean up any receivers (wifi, bluetooth, etc.) registered in the connection establishment.
     */
    void unregisterReceivers();
}
