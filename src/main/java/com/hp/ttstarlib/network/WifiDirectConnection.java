/*
 * Keeps the connection listener but does no connection work. connect has no effect, restore and
 * unregisterReceivers are empty, and isConnected always returns false, so a caller never sees this
 * connection as established.
 */
package com.hp.ttstarlib.network;

import android.content.Intent;
import android.os.Build;

import com.hp.ttstarlib.common.IConnection;
import com.hp.ttstarlib.common.IConnectionListener;
import com.hp.ttstarlib.handoverselect.WiFiP2PCarrierConfigurationRecord;

public class WifiDirectConnection implements IConnection {

	@SuppressWarnings("unused")
	private IConnectionListener mConnectionListener;

	public WifiDirectConnection(WiFiP2PCarrierConfigurationRecord WifiP2Pccr, IConnectionListener connectionListener) {
		mConnectionListener = connectionListener;
	}

	public WifiDirectConnection(Intent intent, IConnectionListener connectionListener) {
		mConnectionListener = connectionListener;
	}
	
	@Override
	public void connect(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {}
	}

	@Override
	public void restore(){

	}


	@Override
	public boolean isConnected(){
		return false;
	}

	@Override
	public void unregisterReceivers(){

	}
}
