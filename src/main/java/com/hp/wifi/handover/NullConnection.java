/*
 * A connection strategy that makes no connection: the constructors only keep the callback, restore
 * and stopListening do nothing, and isConnectedToTarget returns false.
 */
package com.hp.wifi.handover;

import android.content.Intent;
import android.os.Build;

import com.hp.wifi.connection.ConnectionCallback;
import com.hp.wifi.connection.ConnectionStrategy;
import com.hp.handover.WifiP2pRecord;

public class NullConnection implements ConnectionStrategy {
    private ConnectionCallback callback;

    public NullConnection(Intent intent, ConnectionCallback connectionCallback) {
        callback = connectionCallback;
    }

    public NullConnection(WifiP2pRecord wifiDirectRecord, ConnectionCallback connectionCallback) {
        callback = connectionCallback;
    }

    @Override
    public void connect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        }
    }

    @Override
    public void restore() {
    }

    @Override
    public void stopListening() {
    }

    @Override
    public boolean isConnectedToTarget() {

        // A false result means a caller that checks this first will go on to call connect.
        return false;
    }
}
