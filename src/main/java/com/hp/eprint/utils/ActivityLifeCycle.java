/*
 * Activities report their lifecycle here through static calls. The four state hooks write a code
 * into the "activity" SharedPreferences file, keyed by the activity's hash code, and isRunning and
 * getActivityState read that code back. onCreate and onDestroy move a static counter. Going from
 * zero to one binds WifiP2pService. Falling back to zero disconnects the NFC and Wi-Fi Direct
 * helpers, clears the current printer, unbinds the service and starts a file flush. The counter is
 * a plain static int with no locking.
 */
package com.hp.eprint.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.file.IntelligentFileDeletion;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.printer.WifiP2pService;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.Log;
import com.hp.android.print.wifip2p.WifiP2pHelper;

/**
 * Keeps each activity's lifecycle state in SharedPreferences and counts live activities
 * to detect when the application opens and closes.
 */
public class ActivityLifeCycle {
	private static final String TAG = ActivityLifeCycle.class.getName();
	public static final int STATE_RESUME = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_START = 3;
	public static final int STATE_STOP = 4;
	private static final String ACTIVITY = "activity";
	/**
	 * Count of live activities, raised in onCreate and lowered in onDestroy. Zero means the
	 * application is treated as closed, and ConnectivityController also checks this before it
	 * notifies observers.
	 */
	private static int mNumberOfActivities = 0;

	public static void onStart(Activity activity) {
		Log.d(TAG,"::onStart:" + activity);
		if(activity != null) {
			SharedPreferences sp = activity.getSharedPreferences(ACTIVITY, 0);
			SharedPreferences.Editor ed = sp.edit();
			// The key is the activity's hash code as a string, so each state belongs to that
			// instance. commit writes synchronously before it returns.
			ed.putInt(String.valueOf(activity.hashCode()), STATE_START);
			ed.commit();
		}
	}

	public static void onResume(Activity activity){
		Log.d(TAG,"::onResume:" + activity);
		if(activity != null) {
			SharedPreferences sp = activity.getSharedPreferences(ACTIVITY, 0);
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt(String.valueOf(activity.hashCode()), STATE_RESUME);
			ed.commit();
		}
	}
	
	public static void onStop(Activity activity) {
		Log.d(TAG,"::onStop:" + activity);
		if(activity != null) {
			SharedPreferences sp = activity.getSharedPreferences(ACTIVITY, 0);
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt(String.valueOf(activity.hashCode()), STATE_STOP);
			ed.commit();
		}
	}
	
	public static void onPause(Activity activity) {
		Log.d(TAG,"::onPause:" + activity);
		if(activity != null) {
			SharedPreferences sp = activity.getSharedPreferences(ACTIVITY, 0);
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt(String.valueOf(activity.hashCode()), STATE_PAUSE);
			ed.commit();
		}
	}
	
	public static boolean hasNoActivity() {
		return mNumberOfActivities == 0;
	}
	
	public static void onCreate(Activity activity) {		
		Log.d(TAG,"::onCreate: count=" + mNumberOfActivities + ", " +  activity);
		
		// This is checked before the increment, so the open hook fires only for the first
		// activity: a count of 0 opens the application, and a count of 1 or more does not.
		if(hasNoActivity()) {
			onApplicationOpen();
		}
		mNumberOfActivities++;
	}

	public static void onDestroy(Activity activity) {
		Log.d(TAG,"::onDestroy: count=" + mNumberOfActivities + ", " + activity);
		
		// The count is decremented first and then clamped. An extra onDestroy takes the count from
		// 0 to -1, which is logged and reset to 0, and the close hook below still runs.
		if (--mNumberOfActivities < 0) {
			Log.e(TAG,"Unexpected activity counter");
			mNumberOfActivities = 0;
		}

		if(hasNoActivity()) {
			onApplicationClose();
		}
	}
	
	public static boolean isRunning(Activity activity) {
		boolean isRunning = false;

		if(activity != null) {
			SharedPreferences sp = activity.getSharedPreferences(ACTIVITY, 0);
			// An instance with no stored state defaults to STATE_STOP, so it reads as not running.
			// Only START and RESUME count as running; PAUSE does not.
			int state = sp.getInt(String.valueOf(activity.hashCode()), STATE_STOP);
			isRunning = (state == STATE_RESUME || state == STATE_START);

			Log.d(TAG, "::isRunning activity " + activity.getClass().getSimpleName() + " " + isRunning);
		}

		return isRunning;
	}
	
	public static int getActivityState(Activity activity) {
		int state = -1;
		
		if(activity != null) {
			SharedPreferences sp = activity.getSharedPreferences(ACTIVITY, 0);
			// -1 is returned both for a null activity and for an activity with no stored state.
			state = sp.getInt(String.valueOf(activity.hashCode()), -1);
		}
		
		return state;
	}

	private static void onApplicationOpen() {
		WifiP2pService.bind();
	}

	private static void onApplicationClose(){			
		Log.d(TAG,"::onApplicationClose");

		final NfcHelper nfcHelper = new NfcHelper(null);
		nfcHelper.disconnectFromNetwork();

		final WifiP2pHelper wifiP2pHelper = new WifiP2pHelper(null,null);
		wifiP2pHelper.disconnectFromNetwork();	

		final PrintersManager mPrintersManager = PrintersManager.getInstance();
		mPrintersManager.setCurrentPrinter(null);

		WifiP2pService.unbind();

        Context context = EprintApplication.getAppContext();
        Intent intent = new Intent(context, IntelligentFileDeletion.class);
        intent.setAction(IntelligentFileDeletion.ACTION_FLUSH_FILES);
        context.startService(intent);
    }
}
