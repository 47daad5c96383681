/*
 * Static helpers that read Wi-Fi and permission state from a Context; each returns false or null
 * when the context or a system service is missing. isWifiConnected builds on isWifiEnabled, and
 * getCurrentSsid builds on isWifiConnected. As a result, an SSID is reported only when Wi-Fi is on
 * and the active network is Wi-Fi.
 */
package com.hp.wifi.handover;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiUtils {
    private static final String tag = WifiUtils.class.getSimpleName();

    public static boolean isWifiEnabled(Context appContext) {
        boolean enabled = false;
        if (appContext != null) {
            WifiManager wifiService = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiService != null) {
                enabled = wifiService.isWifiEnabled();
            }
        }
        return enabled;
    }

    /**
     * Requires Wi-Fi to be enabled and the active network to be of Wi-Fi type and connected or
     * connecting; a mobile-data connection with Wi-Fi switched on returns false.
     */
    public static boolean isWifiConnected(Context appContext) {
        boolean connected = false;
        if (appContext != null) {
            ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (isWifiEnabled(appContext)) {
                if (connMgr != null) {
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting()) {
                        connected = true;
                    }
                }
            }
        }
        return connected;
    }

    /**
     * Returns the connected SSID with every double quote removed, e.g. "Printer" becomes Printer,
     * or null when Wi-Fi is not connected; callers compare it with unquoted SSIDs.
     */
    public static String getCurrentSsid(Context appContext) {
        String ssid = null;
        if (appContext != null) {
            if (isWifiConnected(appContext)) {
                WifiManager wifiService = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                if (wifiService != null) {
                    WifiInfo wifiInfo = wifiService.getConnectionInfo();
                    ssid = wifiInfo.getSSID();
                    if (ssid != null) {
                        ssid = ssid.replace("\"", "");
                    }
                }
            }
        }
        return ssid;
    }

    /**
     * Checks four manifest permissions and logs each missing one instead of stopping at the first,
     * so the log lists them all; a null context counts as missing permissions.
     */
    public static boolean hasRequiredPermissions(Context context) {
        boolean hasPermissions = true;
        if (context != null) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
                Log.w(tag, "Missing permission: " + Manifest.permission.ACCESS_NETWORK_STATE);
            }
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
                Log.w(tag, "Missing permission: " + Manifest.permission.ACCESS_WIFI_STATE);
            }
            if (context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
                Log.w(tag, "Missing permission: " + Manifest.permission.CHANGE_WIFI_STATE);
            }
            if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
                Log.w(tag, "Missing permission: " + Manifest.permission.INTERNET);
            }
        } else {
            hasPermissions = false;
        }
        return hasPermissions;
    }
}
