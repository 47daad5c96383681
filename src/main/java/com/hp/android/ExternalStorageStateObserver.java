/*
 * Two callbacks a listener implements to hear when external storage becomes usable or stops.
 */
package com.hp.android;

/**
 * Told by {@link ExternalStorageStateOverseer} when the external storage comes and goes.
 */
public interface ExternalStorageStateObserver {

	void onStorageAvailable();

	void onStorageUnavailable();
}
