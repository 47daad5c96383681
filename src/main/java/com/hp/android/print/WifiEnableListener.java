/*
 * Dialog button handler that asks the system WifiManager to enable Wi-Fi, then dismisses the
 * dialog without waiting for Wi-Fi to come up.
 */
package com.hp.android.print;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;

/**
 * "Yes" of the Wi-Fi question: turns Wi-Fi on.
 */
public class WifiEnableListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public WifiEnableListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The service is taken from the application context rather than from the activity.
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Skipped on devices that have no Wi-Fi service; the dialog is still dismissed.
		if (wifiManager != null) {
			wifiManager.setWifiEnabled(true);
		}
		dialog.dismiss();
	}
}
