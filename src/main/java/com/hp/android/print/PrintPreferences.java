/*
 * Wraps one private SharedPreferences file, opened once per instance, behind typed getters and
 * setters for booleans and ints. Writes go through apply, so a value is visible to readers at once
 * and reaches disk in the background.
 */
package com.hp.android.print;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The print settings and flags the app keeps between runs, in one private preferences file.
 */
public class PrintPreferences {

	/**
	 * Name of the preferences file; if it changes, values stored under the old name are no longer
	 * read.
	 */
	private static final String PREFS_NAME = "PrintPreferences";

	private final SharedPreferences preferences;

	public PrintPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	/** The stored number, 0 when none is stored. */
	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}
}
