/*
 * Adds two fixed items to a screen's options menu and maps a selected item, by id, to the settings
 * or help screen through ActivityLauncher. createMenu and onItemSelected are aliases.
 */
package com.hp.android.print;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.hp.android.eprint.help.HelpActivity;
import com.hp.android.print.settings.SettingsActivity;
import com.hp.android.print.utils.ActivityLauncher;

/**
 * The options menu the app's screens share: settings and help.
 */
public final class OptionsMenuHelper {

	/**
	 * Ids start at Menu.FIRST; handleOptionsItem switches on these same constants, so the items
	 * and their handling stay matched.
	 */
	private static final int ITEM_SETTINGS = Menu.FIRST;
	private static final int ITEM_HELP = Menu.FIRST + 1;

	private OptionsMenuHelper() {
	}

	public static boolean createOptionsMenu(Activity activity, Menu menu) {
		menu.add(Menu.NONE, ITEM_SETTINGS, Menu.NONE, R.string.cSettings);
		menu.add(Menu.NONE, ITEM_HELP, Menu.NONE, R.string.help_title);
		// Returning true makes the menu show.
		return true;
	}

	public static boolean createMenu(Activity activity, Menu menu) {
		return createOptionsMenu(activity, menu);
	}

	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		switch (item.getItemId()) {
		case ITEM_SETTINGS:
			return ActivityLauncher.launch(activity, new Intent(activity, SettingsActivity.class));
		case ITEM_HELP:
			return ActivityLauncher.launch(activity, new Intent(activity, HelpActivity.class));
		default:
			// False for any other id, so the activity can pass the selection on to its own
			// handling.
			return false;
		}
	}

	public static boolean onItemSelected(Activity activity, MenuItem item) {
		return handleOptionsItem(activity, item);
	}
}
