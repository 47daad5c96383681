package com.hp.ttstarlib.common;

import android.content.Context;

import com.hp.ttstarlib.handoverselect.IHandoverSelectUtilities;

/**
 * Interface definition of the ConnectionManager class.
 *
 */
public interface IConnectionManager
{
    /**
     * Starts the connection establishment described by the handover select data.
     *
     * @param context              The application context.
     * @param utilities            The handover select data of the device.
     * @param restore              Whether the connection state is restored.
     * @param connectionListener   The callback for notifications.
     */
    void connectToHandoverSelect(Context context, IHandoverSelectUtilities utilities, boolean restore, IConnectionListener connectionListener);

    /**
     * Restores the connection state to the point that the transceiver is still authorized for the current connection.
     */
    void restoreConnectionState();

    /**
     * The method to unregister any broadcast receivers (wifi, bluetooth, etc.) registered in the connection establishment.
     * Note: The interface IConnection has an internal representation of this method.
     */
    void unregisterReceivers();

    /**
     * Checks if the mobile device has a connected network interface (wi-fi, cellular).
     *
     * @param context The application context.
     *
     * @return True if the device has a connected network interface; false otherwise.
     */
    boolean hasConnectedNetworkInterface(final Context context);
}
