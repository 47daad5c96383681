/*
 * Stand-in for Google Play services' availability check, the part of the sign-in service that tells
 * whether Google Play services is on the device. It takes the place of play-services-base's class of
 * this name, which accepts only a Play services app signed with Google's own certificate and so never
 * passes outside a real device. It reports Play services available when the device has the package
 * com.google.android.gms installed, and SERVICE_MISSING otherwise; its error dialog is a plain message
 * that names the problem. The rest comes from the library's GoogleApiAvailabilityLight.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return isGooglePlayServicesAvailable(context, GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    /**
     * minApkVersion is ignored, so unlike the library this never reports
     * SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED.
     */
    @Override
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return getErrorDialog(activity, errorCode, requestCode, null);
    }

    /**
     * Unlike the library's, this dialog offers no way to resolve the error: requestCode is ignored
     * and OK only closes it.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .setOnCancelListener(cancelListener)
                .create();
    }
}
