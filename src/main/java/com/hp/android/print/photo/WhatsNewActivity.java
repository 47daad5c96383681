package com.hp.android.print.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.hp.android.eprint.auth.AuthCredentials;
import com.hp.android.print.DebugLog;
import com.hp.android.print.PrintPreferences;
import com.hp.android.print.R;
import com.hp.android.print.ui.DialogFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple "Whats New" dialog that can be shown once per origin/per versionCode
 * 
 */
public class WhatsNewActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Shows a what's-new screen at most once per stored version. It records the version when
	 * deciding to show, not when the user closes the screen.
	 */
	private static final String TAG = WhatsNewActivity.class.getSimpleName();
	private static final boolean loggable = DebugLog.isLoggable(TAG,
			Log.DEBUG);

	/**
	 * id of the what's new dialog
	 */
	private static final int WHATS_NEW_DIALOG_ID = 19088743;
	/**
	 * the key under which the origin will be put in the intent
	 */
	private static final String TAG_ORIGIN = "TAG_ORIGIN";

	// version codes for various origins
	private static Map originVersions = new HashMap();
	static {
		originVersions.put("ORIGIN_IPRINT_PDF", 1);
		originVersions.put("ORIGIN_IPRINT_PHOTO", 1);
		originVersions.put("ORIGIN_IPRINT_HOME", 1);
	}

	/**
	 * Start for result if needed
	 * 
	 * @param activity
	 * @param origin
	 * @param requestCode
	 * @return true if an intent was started for result
	 */
	public static boolean startForResultIfNeeded(Activity activity,
			String origin, int requestCode) {
		// When this returns false nothing is started, and the caller must carry on by itself.
		boolean didStart = shouldShow(activity, origin);
		if (didStart) {
			Intent intent = new Intent(activity, WhatsNewActivity.class);
			intent.putExtra(TAG_ORIGIN, origin);
			activity.startActivityForResult(intent, requestCode);
		}
		return didStart;
	}

	/**
	 * Start the activity directly if needed
	 * 
	 * @param activity
	 * @param origin
	 * @return true if the dialog was started
	 */
	public static boolean startIfNeeded(Activity activity, String origin) {
		boolean didStart = shouldShow(activity, origin);
		if (didStart) {
			Intent intent = new Intent(activity, WhatsNewActivity.class);
			intent.putExtra(TAG_ORIGIN, origin);
			activity.startActivity(intent);
		}
		return didStart;
	}

	/**
	 * Check if the dialog should be shown
	 * 
	 * @param activity
	 * @param origin
	 * @return true if the dialog should be shown and also does the actual
	 *         recording
	 */
	private static boolean shouldShow(Activity activity, String origin) {
		PrintPreferences pp = new PrintPreferences(
				activity.getApplicationContext());
		if (loggable) {
			final String message = "Last what's new version = "
					+ pp.getInt("ACTVITY_SHOWN_WHATS_NEWORIGIN_IPRINT_PDF");
		}
		// Every origin compares against the PDF key, so a showing from any origin suppresses the
		// rest. An origin missing from the map throws a NullPointerException on unboxing.
		if (pp
				.getInt("ACTVITY_SHOWN_WHATS_NEWORIGIN_IPRINT_PDF") < ((Integer) originVersions
				.get(origin)).intValue()) {
			// Both the PDF and PHOTO keys are written; only the PDF one is read.
			pp.putInt("ACTVITY_SHOWN_WHATS_NEWORIGIN_IPRINT_PDF",
					((Integer) originVersions
							.get("ORIGIN_IPRINT_PDF")).intValue());
			pp
					.putInt(
							"ACTVITY_SHOWN_WHATS_NEWORIGIN_IPRINT_PHOTO",
							((Integer) originVersions
									.get("ORIGIN_IPRINT_PHOTO"))
									.intValue());
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View$OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_button:
			// Registering also closes the screen, so the caller's result arrives right after.
			AuthCredentials.register(this);
			finish();
			break;
		case R.id.close:
			finish();
			break;
		default:
			Log.e(TAG, "Unexpected button clicked: " + v.getId());
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new_dialog);
		((Button) findViewById(R.id.register_button))
				.setOnClickListener(this);
		((Button) findViewById(R.id.close)).setOnClickListener(this);
		// The layout buttons are wired here, and the same activity also shows the dialog made by
		// DialogFactory.
		showDialog(WHATS_NEW_DIALOG_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case WHATS_NEW_DIALOG_ID:
			return DialogFactory.createWhatsNewDialog(this);
		}
		return super.onCreateDialog(id);
	}
}
