/*
 * Defines the errors that discovery reports to its listeners as shared constants told apart by
 * code. Some constants override the settings-intent and permission hooks to point the user at a
 * fix; the others keep the defaults of no intent and no permissions.
 */
package com.hp.blediscover;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Error reported to discovery listeners, optionally with a settings intent and the
 * permissions required to resolve it.
 */
@SuppressWarnings("unused")
public class BleError {
    public static final int CODE_LOCATION_PERMISSION = 1;
    public static final int CODE_BLUETOOTH_UNSUPPORTED = 2;
    public static final int CODE_BLUETOOTH_DISABLED = 3;
    public static final int CODE_SCAN_FAILED = 4;
    private static final int DEFAULT_CODE = 5;

    /**
     * Opens this app's details page in system settings and asks for coarse location permission.
     */
    public static final BleError LOCATION_PERMISSION_ERROR = new BleError(CODE_LOCATION_PERMISSION) {
        private final String[] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };

        @Override
        public Intent getSettingsIntent(Context context) {
            return new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                              Uri.parse("package:" + context.getPackageName()))
                             .addCategory(Intent.CATEGORY_DEFAULT);
        }

        @Override
        public String[] getRequiredPermissions() {
            return permissions;
        }
    };

    public static final BleError UNSUPPORTED_ERROR =
        new BleError(CODE_BLUETOOTH_UNSUPPORTED);

    public static final BleError BLUETOOTH_DISABLED_ERROR =
        new BleError(CODE_BLUETOOTH_DISABLED) {
        // Built once and returned for every context.
        final Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);

        @Override
        public Intent getSettingsIntent(Context context) {
            return settingsIntent;
        }
    };

    public static final BleError SCAN_FAILED_ERROR =
        new BleError(CODE_SCAN_FAILED);

    public static final BleError UNKNOWN_ERROR =
        new BleError(DEFAULT_CODE);

    private final int code;

    /**
     * Private, so the constants declared here are the only instances.
     */
    private BleError(int code) {
        this.code = code;
    }

    /**
     * Null means there is no settings screen that resolves this error.
     */
    public Intent getSettingsIntent(Context context) {
        return null;
    }

    public String[] getRequiredPermissions() {
        // A new empty array on each call.
        return new String[0];
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "BleError(" + getCode() + ")";
    }
}
