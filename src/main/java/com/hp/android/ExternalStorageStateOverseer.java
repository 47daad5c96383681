package com.hp.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import com.hp.android.print.DebugLog;

/**
 * Listen for changes in the external storage mount state and notify the
 * observer about them.
 * 
 */
public class ExternalStorageStateOverseer extends BroadcastReceiver {

	private static final String TAG = ExternalStorageStateOverseer.class
			.getSimpleName();
	/**
	 * Computed once when the class loads, so a later change in log level is not picked up.
	 */
	private static final boolean DEBUG = DebugLog.isLoggable(TAG, Log.DEBUG);
	/**
	 * Read once when the class loads; broadcasts are matched against this exact path string.
	 */
	private static final String storagePath = Environment
			.getExternalStorageDirectory().getPath();
	/**
	 * Last action passed on to the observer, so a repeated broadcast of the same action is
	 * ignored.
	 */
	private String lastAction = null;
	private ExternalStorageStateObserver observer;

	/**
	 * Ensures that the Context that is using this Broadcast Receiver
	 * implements the ExternalStorageStateObserver interface.
	 * 
	 * @param context
	 */
	private ExternalStorageStateOverseer(Context context) {
		try {
			// The cast fails when the context does not implement the observer interface; the
			// constructor then throws with a clearer message.
			this.observer = (ExternalStorageStateObserver) context;
		} catch (ClassCastException cce) {
			throw new ClassCastException(context.toString()
					+ " must implement ExternalStorageStateObserver");
		}
	}

	/**
	 * Register the receiver as an observer of changes in its environment.
	 * 
	 * @param context
	 *            - The Context that is listening for changes.
	 */
	public static ExternalStorageStateOverseer register(Context context) {
		// Register for broadcasts on media scan finished, eject and unmount
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file URI, so without a data scheme the filter would match none
		// of them.
		intentFilter.addDataScheme("file");

		// The constructor throws ClassCastException before registration when the context is not an
		// observer.
		ExternalStorageStateOverseer observer = new ExternalStorageStateOverseer(
				context);

		context.registerReceiver(observer, intentFilter);

		return observer;
	}

	/**
	 * Unregister the receiver to prevent it from leaking resources.
	 * 
	 * @param context
	 *            The Context that is listening for changes.
	 */
	public static void unregister(Context context,
			ExternalStorageStateOverseer overseer) {
		// Must be given the same context that registered the receiver; an overseer that is not
		// registered makes the platform throw.
		context.unregisterReceiver(overseer);
	}

	/**
	 * Explicitly checks the state of external storage and calls the observer as
	 * appropriate.
	 */
	public final void checkStorageState() {
		// A read-only mount still counts as available, since the files can be read.
		boolean isStorageReady = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)
				|| Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED_READ_ONLY);

		if (isStorageReady) {
			observer.onStorageAvailable();
		} else {
			observer.onStorageUnavailable();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Every action in the filter carries a file URI, so getData is expected to be non-null
		// here.
		String path = intent.getData().getPath();

		// Only react to a new action on the external storage path
		if (!action.equals(lastAction) && path.equals(storagePath)) {

			// Updated only for broadcasts on the storage path, so broadcasts about other volumes
			// do not reset the repeat check.
			lastAction = action;

			// Storage is ready once the media scanner has finished; any other
			// action means it is unavailable.
			if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				observer.onStorageAvailable();
			} else {
				observer.onStorageUnavailable();
			}

		}
	}
}
