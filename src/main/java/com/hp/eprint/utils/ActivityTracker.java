/*
 * Keeps two kinds of activity bookkeeping, both fed from the activities' own lifecycle callbacks.
 * onCreate and onDestroy keep a static count of live activities. Going from zero to one schedules
 * a delayed application message, and falling back to zero tears down NFC, Wi-Fi Direct, the
 * current printer, discovery and the Internet monitor. onStart, onResume, onPause and onStop write
 * a per-activity state into private shared preferences, keyed by the activity's hash code, and
 * isRunning reads that state back. The latest created, started or resumed activity is held weakly
 * so other code can reach it without keeping it alive.
 */
package com.hp.eprint.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.file.IntelligentFileDeletion;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.DiscoveryManager;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * Track the activity stack
 */
public class ActivityTracker {

    /**
     * State codes stored in preferences. isRunning treats only RESUMED and STARTED as running, and
     * STOPPED is the default for an activity that has no entry.
     */
    private static final int RESUMED = 1;
    private static final int PAUSED = 2;
    private static final int STARTED = 3;
    private static final int STOPPED = 4;
    private static final String PREFS_NAME = "activity";
    /**
     * Weak, so a finished activity can still be garbage collected; getCurrentActivity then returns
     * null.
     */
    private static WeakReference<Activity> currentActivity;
    private static final String TAG = ActivityTracker.class.getName();

    // Number of activities created and not yet destroyed
    private static int activityCount = 0;

    /**
     * Synchronized with setCurrentActivity so that readers on other threads, such as
     * InternetController's monitor thread, see the latest reference.
     */
    static synchronized Activity getCurrentActivity() {
        return currentActivity.get();
    }

    static synchronized void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }

    /**
     * This function should be called from an activity's onStart method
     *
     * @param activity The activity
     */
    public static void onStart(Activity activity) {
        Logger.info(TAG, "::onStart:" + activity);
        if (activity != null) {
            setCurrentActivity(activity);

            // The key is the activity's hash code, so each instance gets its own entry. apply()
            // writes to disk later, but the in-memory value is visible to isRunning at once.
            SharedPreferences.Editor editor = activity
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(String.valueOf(activity.hashCode()), STARTED);
            editor.apply();
        }
    }

    /**
     * Return true if none of the application's activities have been started
     *
     * @return true if all activities are stopped
     */
    public static boolean hasNoActivities() {
        return activityCount == 0;
    }

    /**
     * Called when app has activities
     */
    private static void openApplication() {
        // Reached only from onCreate, when the count goes from zero to one.
        EprintApplication.scheduleDelayedMessage();
    }

    public static void onResume(Activity activity) {
        Logger.info(TAG, "::onResume:" + activity);
        if (activity != null) {
            setCurrentActivity(activity);

            SharedPreferences.Editor editor = activity
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(String.valueOf(activity.hashCode()), RESUMED);
            editor.apply();
        }
    }

    /**
     * Called when application is closed/backgrounded
     */
    private static void closeApplication() {
        Logger.info(TAG, "::onApplicationClose");
        // Reached only from onDestroy, once the last live activity is gone.
        new NfcHelper(null).disconnectFromNetwork();

        EprintApplication.getWifiDirectManager().stopConnection();
        // Release the printer connection
        PrintersManager.getInstance().setCurrentPrinter((CombinedPrinter) null);
        DiscoveryManager.getInstance().resetDiscovery();

        // Release the Wifi Direct connection
        EprintApplication.getWifiDirectManager().shutdown();
        // Release the Internet network thread
        InternetController.shutdown();

        IntelligentFileDeletion.requestFlushIfDue();
    }

    public static void onStop(Activity activity) {
        Logger.info(TAG, "::onStop:" + activity);
        if (activity != null) {
            SharedPreferences.Editor editor = activity
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(String.valueOf(activity.hashCode()), STOPPED);
            editor.apply();
        }
    }

    public static void onPause(Activity activity) {
        Logger.info(TAG, "::onPause:" + activity);
        if (activity != null) {
            SharedPreferences.Editor editor = activity
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(String.valueOf(activity.hashCode()), PAUSED);
            editor.apply();
        }
    }

    public static void onCreate(Activity activity) {
        Logger.info(TAG, "::onCreate: count=" + activityCount + ", " + activity);

        // Checked before the increment so that openApplication runs only for the first live
        // activity. For example, count 0 opens and becomes 1; a second activity sees 1 and skips
        // it.
        if (hasNoActivities()) {
            openApplication();
        }

        activityCount++;

        setCurrentActivity(activity);
    }

    public static void onDestroy(Activity activity) {
        Logger.info(TAG, "::onDestroy: count=" + activityCount + ", " + activity);

        // Clamped so that extra onDestroy calls cannot leave the count negative. A negative count
        // would make hasNoActivities false and suppress the next openApplication.
        activityCount--;
        if (activityCount < 0) {
            Logger.warning(TAG, "Unexpected activity counter");
            activityCount = 0;
        }

        // Teardown runs only when the count returns to zero, for example 1 becomes 0 and
        // closeApplication runs.
        if (hasNoActivities()) {
            closeApplication();
        }
    }

    /**
     * Test if the activity is currently started (or equivalent state)
     *
     * @param activity The activity to check
     * @return true if the activity is running
     */
    public static boolean isRunning(Activity activity) {
        boolean running = false;

        if (activity != null) {
            SharedPreferences settings = activity.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            // An activity that was never tracked falls back to STOPPED and so reports not running;
            // PAUSED also counts as not running.
            int state = settings.getInt(String.valueOf(activity.hashCode()), STOPPED);
            // If in started or resumed state the activity is considered "running"
            running = (state == RESUMED) || (state == STARTED);
            Logger.info(TAG, "::isRunning activity " + activity.getClass().getSimpleName() + " " + running);
        }

        return running;
    }
}
