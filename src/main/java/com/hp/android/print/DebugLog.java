/*
 * Static pass-throughs to Android logging, Logger and Config, plus trace, which logs the stack
 * frame of its caller.
 */
package com.hp.android.print;

import android.util.Log;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.Config;

/**
 * Debug switches: whether a tag logs at a level, debug mode, the configured features.
 */
public final class DebugLog {

	private static final String TAG = DebugLog.class.getSimpleName();

	private DebugLog() {
	}

	public static boolean isLoggable(String tag, int level) {
		// Log.isLoggable checks the per-tag log level set on the system.
		return Log.isLoggable(tag, level);
	}

	public static boolean isDebugEnabled() {
		return Logger.isDebugEnabled();
	}

	/** A configuration value, read from the app's properties. */
	public static String getConfig(String key) {
		return Config.get(key);
	}

	public static boolean isFeatureEnabled(String feature) {
		return Config.getBoolean(feature);
	}

	/** Logs where the caller is. */
	public static void trace() {
		if (isDebugEnabled()) {
			// Index 0 is trace itself, so index 1 is its caller; the Throwable is created only in
			// debug mode.
			StackTraceElement caller = new Throwable().getStackTrace()[1];
			Log.d(TAG, caller.toString());
		}
	}
}
