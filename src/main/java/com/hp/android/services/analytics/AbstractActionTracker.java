/*
 * Base for trackers that turn an analytics request Intent into Google Analytics hits; track()
 * calls the subclass's send() and then logs its toString().
 */
package com.hp.android.services.analytics;

import android.content.Intent;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Log;
import com.hp.eprint.utils.Config;

public abstract class AbstractActionTracker {
	protected static final String TAG = AnalyticsService.class.getName();
	protected Intent intent;
	protected Tracker tracker;
	
	public AbstractActionTracker(Intent intent) {
		super();
		this.intent = intent;
		// Each instance looks up the tracker for the configured web property and reapplies the
		// configured dispatch period.
		this.tracker = GoogleAnalytics.getInstance(EprintApplication.getAppContext()).getTracker(Config.get("webPropertyId"));
		GAServiceManager.getInstance().setLocalDispatchPeriod(Config.getInt("dispatchPeriod"));
	}

	/**
	 * Turns "Print Page" into "Print_Page"; null becomes the text "null".
	 */
	protected String normalize(String str) {
		if (str!=null){
			return str.replaceAll(" ", "_");
		} else {
			return "null";
		}
	}
	
	/**
	 * A missing flag reads as false; the Intent must carry extras.
	 */
	public boolean forceTracking() {
		return intent.getExtras().getBoolean("force_store_tracking",false);
	}
	
	protected abstract void send();
	
	public void track() {
		send();
		Log.d(TAG, toString());
	}
}
