package com.hp.ttstarlib.common;

import com.hp.ttstarlib.network.ConnectionManagerResult;

/**
 * The interface for the connection manager callback.
 *
 */
public interface IConnectionListener
{
    /**
     * Connection complete with the connection manager result.
     *
     * @param connectionResult An abstracted class containing the connection result or error information.
     */
    void onConnectionComplete(ConnectionManagerResult connectionResult);
}
