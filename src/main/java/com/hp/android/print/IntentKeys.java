/*
 * Shared action and extra names, so the service and its screens build and match intents with the
 * same strings.
 */
package com.hp.android.print;

import android.content.Intent;

/**
 * Actions and extras the print service and its screens exchange.
 */
public final class IntentKeys {

	/** The package the print service runs in: this app. */
	public static final String PRINT_SERVICE_PACKAGE = "com.hp.android.print";

	public static final String PRINT_SERVICE_ACTION = "com.hp.android.print.service.PRINT_SERVICE";
	public static final String ACTION_BIND_JOBS = "com.hp.android.print.service.BIND_JOBS";
	/**
	 * Each COMPAT action is a second name for the bind action above it; the strings differ, so an
	 * intent filter matches only the forms it lists.
	 */
	public static final String ACTION_BIND_JOBS_COMPAT = "com.hp.android.print.BIND_JOBS";
	public static final String ACTION_BIND_PRINT = "com.hp.android.print.service.BIND_PRINT";
	public static final String ACTION_BIND_PRINT_COMPAT = "com.hp.android.print.BIND_PRINT";
	/** The job controller binds with it for the print binder (PrintService.onBind). */
	public static final String ACTION_PRINT_CONTROL = ACTION_BIND_PRINT;
	public static final String JOB_SETUP_ACTION = "com.hp.android.print.JOB_SETUP";

	/**
	 * These reuse the platform's standard extras, so an intent filled with Intent.EXTRA_TITLE or
	 * Intent.EXTRA_TEXT is read directly.
	 */
	public static final String TITLE = Intent.EXTRA_TITLE;
	public static final String EXTRA_TEXT = Intent.EXTRA_TEXT;
	/**
	 * This extra is the app's own, and its name carries the package prefix.
	 */
	public static final String EXTRA_BOOLEAN = "com.hp.android.print.extra.BOOLEAN";

	private IntentKeys() {
	}
}
