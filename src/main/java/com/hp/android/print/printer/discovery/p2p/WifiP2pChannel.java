/*
 * Wraps a WifiP2pManager and one lazily created channel, turning each framework request into an
 * immediate status code. Every request method first calls getChannel, which initializes the
 * channel on the stored looper the first time and again after onChannelDisconnected has cleared
 * it. A RESULT_OK return only means the request was submitted. The framework reports the outcome
 * later through the given listener, on the looper's thread.
 */
package com.hp.android.print.printer.discovery.p2p;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class WifiP2pChannel implements WifiP2pManager.ChannelListener {

	@NonNull
	final Looper looper;
	@NonNull
	final Context context;

	private final WifiP2pManager manager;

	private WifiP2pManager.Channel channel;

	WifiP2pChannel(@NonNull Context context, @Nullable Looper looper) {
		this.context = context;
		// A null looper falls back to the main looper, which then receives the framework
		// callbacks.
		this.looper = (looper == null ? Looper.getMainLooper() : looper);
		// Null when the device offers no Wi-Fi Direct service; every request then returns
		// RESULT_NO_CHANNEL.
		manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
	}

	private int getUnavailableCode() {
		// With a manager present, a missing channel means initialize returned null, reported as
		// RESULT_BUSY. Without a manager the result is RESULT_NO_CHANNEL.
		return (manager != null ? WifiP2pDiscovery.RESULT_BUSY : WifiP2pDiscovery.RESULT_NO_CHANNEL);
	}

	private WifiP2pManager.Channel getChannel() {
		// Passes this object as the ChannelListener, so a disconnect clears the field and the next
		// call initializes a new channel.
		if (channel == null && manager != null) {
			channel = manager.initialize(context, looper, this);
		}
		return channel;
	}

	public int connect(WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		WifiP2pManager.Channel usedChannel = getChannel();
		int connectResult;
		if (usedChannel != null) {
			manager.connect(usedChannel, config, listener);
			connectResult = WifiP2pDiscovery.RESULT_OK;
		} else {
			connectResult = getUnavailableCode();
		}
		return connectResult;
	}

	int discoverPeers(WifiP2pManager.ActionListener listener) {
		WifiP2pManager.Channel usedChannel = getChannel();
		int discoverPeersResult;
		if (usedChannel != null) {
			manager.discoverPeers(usedChannel, listener);
			discoverPeersResult = WifiP2pDiscovery.RESULT_OK;
		} else {
			discoverPeersResult = getUnavailableCode();
		}
		return discoverPeersResult;
	}

	int requestGroupInfo(WifiP2pManager.GroupInfoListener listener) {
		WifiP2pManager.Channel usedChannel = getChannel();
		int requestGroupInfoResult;
		if (usedChannel != null) {
			manager.requestGroupInfo(usedChannel, listener);
			requestGroupInfoResult = WifiP2pDiscovery.RESULT_OK;
		} else {
			requestGroupInfoResult = getUnavailableCode();
		}
		return requestGroupInfoResult;
	}

	int requestPeers(WifiP2pManager.PeerListListener listener) {
		WifiP2pManager.Channel usedChannel = getChannel();
		int requestPeersResult;
		if (usedChannel != null) {
			manager.requestPeers(usedChannel, listener);
			requestPeersResult = WifiP2pDiscovery.RESULT_OK;
		} else {
			requestPeersResult = getUnavailableCode();
		}
		return requestPeersResult;
	}

	int stopPeerDiscovery(WifiP2pManager.ActionListener listener) {
		int stopPeerDiscoveryResult = WifiP2pDiscovery.RESULT_OK;
		// stopPeerDiscovery exists in the framework only from Jelly Bean. On older releases this
		// method returns RESULT_OK without calling the listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			WifiP2pManager.Channel usedChannel = getChannel();
			if (usedChannel != null) {
				manager.stopPeerDiscovery(usedChannel, listener);
			} else {
				stopPeerDiscoveryResult = getUnavailableCode();
			}
		}
		return stopPeerDiscoveryResult;
	}

	int cancelConnect(WifiP2pManager.ActionListener listener) {
		WifiP2pManager.Channel usedChannel = getChannel();
		int cancelConnectResult;
		if (usedChannel != null) {
			manager.cancelConnect(usedChannel, listener);
			cancelConnectResult = WifiP2pDiscovery.RESULT_OK;
		} else {
			cancelConnectResult = getUnavailableCode();
		}
		return cancelConnectResult;
	}

	int removeGroup(WifiP2pManager.ActionListener listener) {
		WifiP2pManager.Channel usedChannel = getChannel();
		int removeGroupResult;

		if (usedChannel != null) {
			manager.removeGroup(usedChannel, listener);
			removeGroupResult = WifiP2pDiscovery.RESULT_OK;
		} else {
			removeGroupResult = getUnavailableCode();
		}

		return removeGroupResult;
	}

	@Override
	public void onChannelDisconnected() {
		// Clearing the field makes the next request reinitialize the channel instead of using a
		// disconnected one.
		channel = null;
	}

}
