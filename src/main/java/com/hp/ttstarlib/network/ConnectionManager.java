/*
 * Decides whether to join the Wi-Fi network described by a handover-select record and reports the
 * outcome through an IConnectionListener. connectToHandoverSelect checks permissions, then checks
 * that Wi-Fi is on, then builds a WirelessAPConnection from the record's SSID and key. The
 * connection is kept in mConnection only while a connect is in flight. The already-connected and
 * prompt results clear it, so a later restoreConnectionState or unregisterReceivers has nothing to
 * act on.
 */
package com.hp.ttstarlib.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.hp.ttstarlib.common.IConnection;
import com.hp.ttstarlib.common.IConnectionListener;
import com.hp.ttstarlib.common.IConnectionManager;
import com.hp.ttstarlib.handoverselect.IHandoverSelectUtilities;
import com.hp.ttstarlib.handoverselect.WiFiProtectedSetupConfigurationTokenRecord;

import java.lang.ref.WeakReference;

/*
 * ConnectionManager is the external interface that implements the IConnectionManager interface methods.
 */
public class ConnectionManager implements IConnectionManager {

	private static String TAG = ConnectionManager.class.getSimpleName();
	/**
	 * Set by connectToHandoverSelect and left non-null only when connect() was started.
	 * restoreConnectionState clears it after restoring; the failure results leave it unchanged.
	 */
	private IConnection mConnection;
	
	@Override
	public void unregisterReceivers(){
		if (mConnection != null){
			mConnection.unregisterReceivers();
		}
		
	}

	@Override
	public boolean hasConnectedNetworkInterface(Context context){
		boolean ret = false;
		ConnectivityManager conMan =
		(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no default network, and in that case the
		// result stays false.
		if ((null != conMan) && (null != conMan.getActiveNetworkInfo())){
			ret = conMan.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		return ret;
	}


	@Override
	public void connectToHandoverSelect(Context context, IHandoverSelectUtilities hsUtils, boolean override, IConnectionListener connectionListener) {
		WeakReference<Context> contextRef = new WeakReference<Context>(context);

		// Check Permissions
        if(ConnectionUtils.hasNecessaryNetworkPermissions(contextRef.get())) {
			// Check that Wi-Fi is enabled
			if (ConnectionUtils.isWifiEnabled(contextRef.get())) {
				WiFiProtectedSetupConfigurationTokenRecord hprecord = hsUtils.getWifiProtectedSetupRecord();
				if (hprecord != null) {
					mConnection = new WirelessAPConnection(context, hprecord.getSsid(), hprecord.getNetworkKey(), connectionListener);
					// Already on the record's SSID: nothing is changed, so the connection is
					// dropped before SUCCESS is reported and a later restore does nothing.
					if (mConnection.isConnected()) {
						mConnection = null;
						connectionListener.onConnectionComplete(ConnectionManagerResult.SUCCESS);
					} else {
						// Without override the listener gets PROMPT_USER and no network change
						// happens; the caller must call again with override true to switch
						// networks.
						if (override){
							mConnection.connect();
						} else {
							mConnection = null;
							connectionListener.onConnectionComplete(ConnectionManagerResult.PROMPT_USER);
						}
					}
				} else
					connectionListener.onConnectionComplete(ConnectionManagerResult.FAILURE_NO_HP_WIRELESS_DIRECT_RECORD);

			} else {
				connectionListener.onConnectionComplete(ConnectionManagerResult.FAILURE_WIFI_DISABLED);
			}
		} else {
			connectionListener.onConnectionComplete(ConnectionManagerResult.FAILURE_MISSING_PERMISSIONS);
		}
	}

	@Override
	public void restoreConnectionState() {
		if (mConnection != null) {
			mConnection.restore();
			// Clearing after restore makes a second call a no-op.
			mConnection = null;
		}

	}
}
