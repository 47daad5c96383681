/*
 * Splash screen that records that the app has bootstrapped and applies stored cloud settings.
 * After 1.5 seconds it sends the user either to the home screen or, when data usage has not been
 * accepted, to the diagnostics and usage screen. That screen's outcome is judged by reading the
 * accepted flag again, not by the result code, and the splash finishes either way. A launcher
 * start sets the enabled flag to false; any other intent leaves it unchanged. Pressing back
 * cancels the pending timer so nothing is launched after leaving.
 */
package com.hp.android.print.welcome;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.diagnosticsandusage.DiagnosticsAndUsageActivity;
import com.hp.android.print.settings.CloudServiceSettingsActivity;
import com.hp.android.print.utils.ActivityLauncher;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;

public class WelcomeActivity extends Activity {
	private static final String TAG = WelcomeActivity.class.getName();
	private CountDownTimer splashTimer;

	// the amount of time the splash screen stays visible in milliseconds
	public static final int SPLASH_DELAY_MS = 1500;

	// request code for the diagnostics and usage screen
	private static final int DIAGNOSTICS_REQUEST = 583;

	/**
	 * Checks the enabled flag, that data usage has not been accepted yet
	 * and that the installation is complete.
	 */
	public static boolean shouldShowDiagnosticsAndUsage(){
		// True only when the enabled flag is set, data usage is still unaccepted and installation
		// is complete; onCreate clears the enabled flag on a direct launcher start, so after that
		// this returns false.
		return EprintApplication.getEnabledFlag() && !EprintApplication.getDiagnosticsManager().isDataUsageAccepted() && DialogUtils.isInstallationComplete();
	}

	private void startSplashTimer() {
		final Intent intent = new Intent();
		final Activity activity = this;

		// The interval equals the total time, so onTick does no work and onFinish fires once after
		// SPLASH_DELAY_MS.
		splashTimer = new CountDownTimer(SPLASH_DELAY_MS, SPLASH_DELAY_MS) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (EprintApplication.getDiagnosticsManager().isDataUsageAccepted() == true) {
					intent.setClass(activity, ActivityLauncher.getHomeActivityClass());
					startActivity(intent);
					finish();
				} else {
					intent.setClass(activity, DiagnosticsAndUsageActivity.class);
					// The splash is not finished here, so that onActivityResult can route the user
					// when the diagnostics screen returns.
					ActivityLauncher.launchForResult(WelcomeActivity.this, intent, DIAGNOSTICS_REQUEST);
				}
			}
		};

		splashTimer.start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case DIAGNOSTICS_REQUEST:
			// If data accepted is set on diags activity
			if (EprintApplication.getDiagnosticsManager().isDataUsageAccepted() == true) {
				startActivity(new Intent(this, ActivityLauncher.getHomeActivityClass()));
			} else {
				Logger.error(TAG, "Data usage is not accepted, finishing");
			}
			// Finishes whether or not data usage was accepted, so declining ends the flow without
			// opening home.
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cancelling after super keeps onFinish from starting another screen once the user has
		// backed out; null marks the timer as gone.
		if (splashTimer != null) {
			splashTimer.cancel();
			splashTimer = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EprintApplication.setBootstrapped(true);
		final int portrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		final int landscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		// Locks the orientation to the one the device has at launch, portrait or landscape.
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portrait : landscape);
		setContentView(R.layout.splash_screen);

        // Apply persisted prefs for cloud services
        CloudServiceSettingsActivity.applyStoredSettings(this);

        DialogUtils.initialize(this);

		String intent_action = getIntent().getAction();
		if (intent_action != null && intent_action.equals(Intent.ACTION_MAIN)) {
			// When the launcher starts this while the app's task already has other activities, the
			// splash finishes at once instead of restarting the flow.
			if (!isTaskRoot()) {
				Logger.error(TAG, "Welcome activity is not the root. Finishing activity instead of launching it");
				finish();
				return;
			} else {
				Logger.info(TAG, "App has been launched directly");
				// False marks a direct launch; PrinterView.create reads this flag to tell direct
				// starts from third-party ones.
				EprintApplication.setEnabledFlag(false);
			}
		} else {
			Logger.info(TAG, "3rd party accessing the app");
		}

		startSplashTimer();
	}
}
