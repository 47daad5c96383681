package com.hp.ttstarlib.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * A utility class which exposes a static methods
 *
 */
public class ConnectionUtils {

	private static final String TAG = ConnectionUtils.class.getSimpleName();

	/**
	 * This method checks to see if wifi is enabled on the phone or not
	 * @param context Application context
	 * @return boolean
	 */
	public static boolean isWifiEnabled(Context context) {

		boolean ret = false;

		if (context != null) {
			// A null context or a missing WifiManager both give false.
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				ret = wifiManager.isWifiEnabled();
			}
		}

		return ret;
	}

	/**
	 * This method checks to see if the device is connected to a network
	 * @param context Application context
	 * @return boolean
	 */
	public static boolean isConnectedToANetwork(Context context) {

		boolean ret = false;

		// Check parameter
		if (context != null) {
			// Get ConnectivityManager
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Only an active Wi-Fi network counts; a mobile data connection gives false.
			if (isWifiEnabled(context) && connectivityManager != null) {
				NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
				if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnectedOrConnecting()) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * This method returns the SSID of the connected network
	 * @param context Application context
	 * @return String
	 */
	public static String getConnectedSSID(Context context) {

		String ret = null;

		if (context != null) {

			// Gives null unless the device is on Wi-Fi.
			if (isConnectedToANetwork(context)) {
				// Get WifiManager
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					ret = wifiManager.getConnectionInfo().getSSID();
					if (ret != null) {
						// Android reports SSIDs wrapped in double quotes, so "MyNet" in quotes
						// becomes MyNet and compares equal to a bare SSID.
						ret = ret.replace("\"", "");
					}
				}
			}
		}

		return ret;
	}

	/*
	 * Validate that all the network permissions needed here have been granted
	 */
	public static boolean hasNecessaryNetworkPermissions(Context context){

		// Every permission is checked even after one fails, so that each missing one is logged.
		boolean ret = true;

		if (context != null) {
			String permission = "android.permission.ACCESS_NETWORK_STATE";
			if (PackageManager.PERMISSION_GRANTED !=
					context.checkCallingOrSelfPermission(permission)) {
				ret = false;
				Log.w(TAG, "Missing permission: " + permission);
			}
			permission = "android.permission.ACCESS_WIFI_STATE";
			if (PackageManager.PERMISSION_GRANTED !=
					context.checkCallingOrSelfPermission(permission)) {
				ret = false;
				Log.w(TAG, "Missing permission: " + permission);
			}
			permission = "android.permission.CHANGE_WIFI_STATE";
			if (PackageManager.PERMISSION_GRANTED !=
					context.checkCallingOrSelfPermission(permission)) {
				ret = false;
				Log.w(TAG, "Missing permission: " + permission);
			}
			permission = "android.permission.INTERNET";
			if (PackageManager.PERMISSION_GRANTED !=
					context.checkCallingOrSelfPermission(permission)) {
				ret = false;
				Log.w(TAG, "Missing permission: " +permission);
			}
		}
		else {
			// A null context is treated as missing permissions.
			ret = false;
		}

		return ret;
	}

}
