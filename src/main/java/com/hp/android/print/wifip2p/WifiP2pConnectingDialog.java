package com.hp.android.print.wifip2p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.utils.ActivityLifeCycle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Progress dialog shown while connecting over Wi-Fi Direct. After 60 s without being dismissed, it
 * offers a retry dialog.
 */
public class WifiP2pConnectingDialog extends DialogFragment {

	private static final String TAG = WifiP2pConnectingDialog.class.getName();
	private DialogInterface.OnDismissListener mOnDismissListener = null;
	private Activity mActivity = null;
	private WifiP2pHelper mWifiP2pHelper = null;
	private Timer mTimer = null;
	private AlertDialog mAlertDialog = null;
	private PrintersManager mPrintersManager = null;

	
	/**
	 * Must be called before the dialog is shown; a dialog created without it, as when the system
	 * recreates it after a rotation, closes itself.
	 */
	public void setWifiP2pHelper(Activity activity, WifiP2pHelper wifiP2pHelper, final DialogInterface.OnDismissListener onDismissListener) {
		mActivity = activity;
		mWifiP2pHelper = wifiP2pHelper;
		mOnDismissListener = onDismissListener;
	}
	
	/**
	 * Check whether the Alert dialog is on/off
	 * @return true if a dialog was initialized
	 */
	public boolean hasDialog() {
		return mAlertDialog != null;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(TAG, "::onCreateDialog: " + WifiP2pConnectingDialog.class.getSimpleName() );
		
		if (mActivity == null || mWifiP2pHelper == null || mOnDismissListener == null) {
			// No helper is left to follow the connection, so no dialog is shown and the fragment
			// is removed.
			setShowsDialog(false);
			dismiss();
			return null;
		}

		// Blocks printer search while connecting. The lock is released in onCancel and onDismiss.
		mPrintersManager = PrintersManager.getInstance();
		mPrintersManager.setPrinterSearchLock(true);
		mPrintersManager.stopPreferablePrinterSearch();
		mPrintersManager.setCurrentPrinter(null);

		LayoutInflater inflater = mActivity.getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		View view = inflater.inflate(R.layout.job_sending_dialog, null);
		builder.setView(view);
		TextView j = (TextView) view.findViewById(R.id.job_sending_text);
		j.setVisibility(View.VISIBLE);
		j.setText(R.string.cNeedToAlowAccessOnPrinter);

		builder.setTitle(R.string.cConnectingToPrinter);

		final Intent i = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINTERS_WIFI_DIRECT_CONNECTING);
		Activity activity = this.getActivity();
		if (activity != null) {
			activity.startService(i);
		}

		// Timeout of 60000 ms (60 s). TryAgain runs on the timer thread and posts to the UI
		// thread.
		mTimer = new Timer();
		// start the timer
		mTimer.schedule(new TryAgain(), 60000);

		return builder.create();
	}

	/**
	 * Invokes the OnDismissListener given in setWifiP2pHelper.
	 * It can also be called with onCancel(null), as done by the retry dialog.
	 * @param dialog
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		
		Log.d(TAG, "::onCancel");
		
		try {
			// Throws if onCreateDialog never ran, because mTimer is then null; the catch logs it.
			mTimer.cancel(); // stop the timer in case this was cancelled
			dismiss();
			if (mOnDismissListener != null) {
				mOnDismissListener.onDismiss(dialog);
			}
			mWifiP2pHelper.cancelExecution();
			mWifiP2pHelper.requestDisconnect();
		} catch (Exception e) {
			Log.e(TAG, "Error trying to dissmiss the WifiP2pConnectingDialog", e);
		}

		// Runs outside the try, so the search lock is released even when the cleanup above failed.
		mPrintersManager.setPrinterSearchLock(false);

		// the user cancelled the connection (via back button or dialog), clear the current printer
		// and resume the preferable printer search
		PrintersManager printersManager = PrintersManager.getInstance();
		printersManager.setCurrentPrinter(null);
		printersManager.searchPreferablePrinter();

		// Null when called from the retry dialog buttons, where no DialogFragment dialog exists to
		// pass up.
		if (dialog != null) {
			super.onCancel(dialog);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d(TAG, "::onDismiss");
		// since the dialog is gone, make sure printer search resumes
		mPrintersManager.setPrinterSearchLock(false);
		// Without this, the timeout could still pop a retry dialog after a normal dismissal.
		mTimer.cancel(); // stop the timer in case this was dismissed
		super.onDismiss(dialog);
	}

	
	public void runTryAgain() {
		Log.d(TAG, "::runTryAgain");
		// Skipped while a retry dialog is already showing, so only one retry dialog exists at a
		// time.
		if (!hasDialog()) {
			mTimer.cancel();
			new TryAgain().run();
		}		
	}
	
	
	
	// Helper to show the timeout dialog
	Runnable runnable = new Runnable() { public void run() {
		Log.d(TAG, "Showing retry dialog");

		if (WifiP2pHelper.isWifiP2pConnected()) {
			mWifiP2pHelper.requestDisconnect(); 
		}

		WifiP2pConnectingDialog.this.analyticsRetry();

		// The retry dialog is created only while the activity is running; otherwise the timeout is
		// only logged.
		if (mActivity != null && ActivityLifeCycle.isRunning(mActivity)) {
			Log.d(TAG, "Activity is running " + mActivity.getClass().getName());
			final String error_text = mActivity.getString(R.string.cErrorCouldNotConnectNFC);
			 Log.d(TAG, "WiFi Direct retry: " + error_text);
			 

			 mAlertDialog = UiUtils.showTwoButtonDialog(mActivity,
	 				R.string.cOops, 
	 				R.string.cErrorCouldNotConnectNFC,
	 				R.string.cRetry,
	 				R.string.cCancel,
	 				new DialogInterface.OnClickListener() {
	 					@Override
	 					public void onClick(DialogInterface dialog, int which) {
	 						mWifiP2pHelper.requestRetry();

	 						try {
	 							// Each retry gets a new Timer, because a cancelled Timer cannot
	 							// schedule again.
	 							mTimer = new Timer();
	 							// start the timer
	 							mTimer.schedule(new TryAgain(), 60000);
	 						} catch (Exception e) {
	 							Log.e(TAG, "Error trying to schedule a timer for WifiP2pConnectingDialog", e);
	 						}
	 						
	 						// Cleared by every button and by cancel, so hasDialog lets runTryAgain
	 						// show a dialog again.
	 						mAlertDialog = null;
	 					}
	 				},
	 				new DialogInterface.OnClickListener() {
	 					@Override
	 					public void onClick(DialogInterface dialog, int which) {
	 						//behave like the retry failed (try to restore a previous state)
	 						WifiP2pConnectingDialog.this.onCancel(null);
	 						mAlertDialog = null;
	 					}
	 				},
	 				new DialogInterface.OnCancelListener() {
	 					@Override
	 					public void onCancel(DialogInterface dialog) {
	 						// behave like the retry failed (try to restore a previous state)
	 						WifiP2pConnectingDialog.this.onCancel(null);
	 						mAlertDialog = null;
	 					}
	 				});
		} else {
			Log.d(TAG, "Activity is not running anymore. Will not show the retry dialog instance of " + (mActivity != null ? mActivity.getClass().getName() : "null"));
		}
	} };

	// TimerTask that shows the retry dialog on the UI thread when the connection times out
	private class TryAgain extends TimerTask {
		@Override
		public void run() {
			Log.d(TAG, "::TryAgain:run");
			// mActivity is set in setWifiP2pHelper; the dialog must be built on the UI thread.
			mActivity.runOnUiThread(runnable);
		}
	}

	
	private void analyticsRetry() {
		Log.d(TAG, "::analyticsRetry");
		Intent i = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PRINTERS_ERROR_WIFI_DIRECT_CONNECTION);
		Activity activity = this.getActivity();
		if (activity != null) {
			activity.startService(i);
		}
	}
}
