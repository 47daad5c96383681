/*
 * Static pass-throughs to NetworkConnectivity that give the online check and the mobile-network
 * check one entry point.
 */
package com.hp.android.print;

import android.content.Context;

import com.hp.android.print.utils.NetworkConnectivity;

/**
 * Whether the device is online, and whether over the mobile network.
 */
public final class ConnectivityChecker {

	private ConnectivityChecker() {
	}

	public static boolean isConnected(Context context) {
		return NetworkConnectivity.isOnline(context);
	}

	public static boolean isOnMobileNetwork(Context context) {
		return NetworkConnectivity.isMobileConnected(context);
	}
}
