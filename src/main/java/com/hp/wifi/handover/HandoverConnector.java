/*
 * Checks preconditions and then hands a Wi-Fi join to a WifiConnection built from the device's
 * credential record. connect checks permissions, then that Wi-Fi is on, then that a credential
 * record exists, and reports a distinct failure status through the callback at the first check
 * that fails. The strategy stays in the connection field only while a silent join is in progress,
 * so restore and stopListening act on it later. When the phone is already on the target, or the
 * user must be prompted, the field is cleared and a status is reported at once.
 */
package com.hp.wifi.handover;

import android.content.Context;
import android.net.ConnectivityManager;

import com.hp.wifi.connection.ConnectionCallback;
import com.hp.wifi.connection.ConnectionHandler;
import com.hp.wifi.connection.ConnectionStrategy;
import com.hp.handover.DeviceInfo;
import com.hp.handover.WifiCredentialRecord;

import java.lang.ref.WeakReference;

public class HandoverConnector implements ConnectionHandler {
    private static String tag = HandoverConnector.class.getSimpleName();
    /**
     * Set only while a silent connect is pending and null otherwise, which turns restore and
     * stopListening into no-ops.
     */
    private ConnectionStrategy connection;

    @Override
    public void restore() {
        if (connection != null) {
            connection.restore();
            // Clearing after restore means a second restore call does nothing, instead of applying
            // the saved network state again.
            connection = null;
        }
    }

    @Override
    public void connect(Context context, DeviceInfo deviceInfo, boolean silentConnection, ConnectionCallback connectionCallback) {
        WeakReference<Context> weakContext = new WeakReference<>(context);
        if (WifiUtils.hasRequiredPermissions(weakContext.get())) {
            if (WifiUtils.isWifiEnabled(weakContext.get())) {
                WifiCredentialRecord wifiRecord = deviceInfo.getWsc();
                if (wifiRecord != null) {
                    connection = new WifiConnection(context, wifiRecord.getSsid(), wifiRecord.getNetworkKey(), connectionCallback);
                    // If the phone is already on the record's SSID, SUCCESS is reported without
                    // scanning or changing any configuration.
                    if (!connection.isConnectedToTarget()) {
                        if (silentConnection) {
                            connection.connect();
                        } else {
                            // A non-silent request does not join: the strategy is dropped and the
                            // caller is told to prompt the user, so a later restore has nothing to
                            // undo.
                            connection = null;
                            connectionCallback.onStatus(HandoverStatus.PROMPT_USER);
                        }
                    } else {
                        connection = null;
                        connectionCallback.onStatus(HandoverStatus.SUCCESS);
                    }
                } else {
                    connectionCallback.onStatus(HandoverStatus.FAILURE_NO_HP_WIRELESS_DIRECT_RECORD);
                }
            } else {
                connectionCallback.onStatus(HandoverStatus.FAILURE_WIFI_DISABLED);
            }
        } else {
            connectionCallback.onStatus(HandoverStatus.FAILURE_MISSING_PERMISSIONS);
        }
    }

    @Override
    public boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True for any active network that is connected or connecting, not only Wi-Fi;
        // WifiUtils.isWifiConnected also checks the network type.
        return (connMgr != null && connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    @Override
    public void stopListening() {
        if (connection != null) {
            connection.stopListening();
        }
    }
}
