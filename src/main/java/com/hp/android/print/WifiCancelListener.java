/*
 * Dialog button handler that dismisses the dialog first and then finishes the activity it holds,
 * so the dialog is closed before its activity goes away.
 */
package com.hp.android.print;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "No" of the Wi-Fi question: without Wi-Fi the screen has nothing to show, so it closes.
 */
public class WifiCancelListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public WifiCancelListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
