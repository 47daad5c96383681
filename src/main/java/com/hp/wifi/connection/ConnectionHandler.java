/*
 * connect takes a Context, the DeviceInfo, a silent-connection flag and the callback for the
 * outcome; restore and stopListening need no arguments.
 */
package com.hp.wifi.connection;

import android.content.Context;

import com.hp.handover.DeviceInfo;

/**
 * Joins the network a handover message names and reports how it went.
 */
public interface ConnectionHandler {
    void connect(Context context, DeviceInfo deviceInfo, boolean silentConnection, ConnectionCallback connectionCallback);

    void restore();

    boolean isWifiConnected(Context context);

    void stopListening();
}
