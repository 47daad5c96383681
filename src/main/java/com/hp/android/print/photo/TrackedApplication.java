/*
 * The application object that forwards page views and events to an analytics tracker, but only
 * while tracking is enabled and the user has agreed. After every tracking call it checks whether
 * Wi-Fi or a feature flag allows it and a day has passed. If so, it calls the tracker's b() and
 * stores the time in preferences. Any SQLiteException from a tracker call turns tracking off for
 * the rest of the process. It registers itself with UsageTracker when constructed and exposes the
 * application context statically once onCreate has run.
 */
package com.hp.android.print.photo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.hp.android.print.AppHelper;
import com.hp.android.print.DebugLog;
import com.hp.android.print.R;
import com.hp.android.print.TrackerListener;
import com.hp.android.print.UsageTracker;

import java.util.Calendar;

public class TrackedApplication extends Application implements TrackerListener {

	/**
	 * Null until onCreate runs.
	 */
	private static Context appContext;
	private static String TAG = TrackedApplication.class.getSimpleName();
	private final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker
			.getInstance();
	private static String versionInfo = null;
	/**
	 * Nothing in this class sets it back to true once an SQLiteException has cleared it.
	 */
	private boolean trackingEnabled = true;
	/**
	 * Created in onCreate; dispatchPendingUpload needs it for the Wi-Fi check.
	 */
	private AppHelper appHelper;

	public static Context getAppContext() {
		return TrackedApplication.appContext;
	}

	/**
	 * Replaces spaces with underscores and null with the text "null", so "Print Photo" becomes
	 * "Print_Photo".
	 */
	private static String sanitizeParam(String txt) {
		return txt != null ? txt.replaceAll(" ", "_") : "null";
	}

	public TrackedApplication() {
		UsageTracker.register(this);
	}

	private boolean userAgreedToTrack() {
		SharedPreferences prefs = getSharedPreferences(
				"ePrintSharedPreferences", MODE_PRIVATE);
		// With no stored value the answer is false, so nothing is tracked until consent is saved.
		return prefs.getBoolean("userAgreedToSendAnalitics", false);
	}

	private void dispatchPendingUpload() {
		SharedPreferences prefs = getSharedPreferences(
				"ePrintSharedPreferences", MODE_PRIVATE);
		// Defaults to 0, so the first check finds more than a day has passed.
		long lastUpload = prefs.getLong("lastUpload", 0);

		long now = Calendar.getInstance().getTimeInMillis();

		boolean canDispatch = trackingEnabled
				&& userAgreedToTrack()
				&& (appHelper.isWifiConnected() || DebugLog
						.isFeatureEnabled("sendDataOver3g"));

		// 1000*60*60*24 is 86,400,000 ms, one day. A feature flag can skip the wait.
		boolean dispatch = canDispatch
				&& ((now - lastUpload) > 1000 * 60 * 60 * 24 || DebugLog
						.isFeatureEnabled("dontWaitFor24h"));

		if (dispatch) {
			DebugLog.isDebugEnabled();
			try {
				tracker.b();
				SharedPreferences.Editor editor = prefs.edit();
				// The time is stored only when tracker.b() returns without an SQLiteException.
				editor.putLong("lastUpload", now);
				editor.commit();
			} catch (SQLiteException e) {
				trackingEnabled = false;
			}
		}
	}

	@Override
	public final void trackPageView(String page) {
		// Like trackEvent, this checks trackingEnabled.
		if (trackingEnabled && userAgreedToTrack()) {
			if (DebugLog.isDebugEnabled()) {
				final String message = "trackPageView(" + sanitizeParam(page) + ")";
			}
			try {
				tracker.a(sanitizeParam(page));
			} catch (SQLiteException e) {
				trackingEnabled = false;
			}
		}
		// Runs even when the page view was not recorded.
		dispatchPendingUpload();
	}

	@Override
	public final void trackEvent(String category, String action, String label,
			int value) {
		if (trackingEnabled && userAgreedToTrack()) {
			if (DebugLog.isDebugEnabled()) {
				final String message = "trackEvent(" + sanitizeParam(category) + ", "
						+ sanitizeParam(action) + ", "
						+ sanitizeParam(label) + ", " + value + ")";
			}
			try {
				tracker.trackEvent(sanitizeParam(category), sanitizeParam(action),
						sanitizeParam(label), value);
			} catch (SQLiteException e) {
				trackingEnabled = false;
			}
		}
		// Same as trackPageView: the upload check runs even when the event was not recorded.
		dispatchPendingUpload();
	}

	@Override
	public void onCreate() {

		super.onCreate();

		if (versionInfo == null) {
			versionInfo = getString(R.string.app_name) + " V."
					+ getString(R.string.app_version_name) + " Build #"
					+ getString(R.string.app_build_number);
		}

		final String message = "### Starting " + versionInfo;

		try {
			tracker
					.a(DebugLog.getConfig("webPropertyId"), this);
		} catch (SQLiteException e) {
			// Failing here disables every later tracker call.
			trackingEnabled = false;
		}

		this.appHelper = new AppHelper(this);
		TrackedApplication.appContext = getApplicationContext();

	}

	@Override
	public void onTerminate() {

		super.onTerminate();

		// Once tracking is disabled, no tracker call is made on termination.
		if (trackingEnabled) {
			try {
				tracker.d();
			} catch (SQLiteException e) {
				trackingEnabled = false;
			}
		}
	}
}
