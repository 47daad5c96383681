package com.hp.android.print;

/**
 * Implemented by whatever asked for a permission.
 */
public interface PageChangeListener {

    /**
     * Tells the screen that asked for a permission whether it was granted.
     *
     * @param requestCode The code the permission was requested with
     * @param granted     If true, the permission was granted.
     */
    void onPermissionResult(int requestCode, boolean granted);

}
