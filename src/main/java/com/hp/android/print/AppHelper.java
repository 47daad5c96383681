/*
 * Reads the Wi-Fi state through ConnectivityManager, using the context given at construction.
 */
package com.hp.android.print;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers questions about the device's state for the application, such as whether it is on Wi-Fi.
 */
public class AppHelper {

    private final Context context;

    public AppHelper(Context context) {
        this.context = context;
    }

    public boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // False when the service or the Wi-Fi info is missing, or when Wi-Fi is present but not
        // connected.
        return wifi != null && wifi.isConnected();
    }
}
