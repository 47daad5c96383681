/*
 * Abstract callback for the outcome of a permission request, keyed by its request code, that also
 * serves as a PageChangeListener.
 */
package com.hp.android.print;

/**
 * Told whether a permission the screen asked for was granted; PermissionHelper reports it as a
 * {@link PageChangeListener} call (request code, granted).
 */
public abstract class PermissionResultListener implements PageChangeListener {

	public abstract void onPermissionResult(int requestCode, boolean permissionGranted);
}
