/*
 * Lets a screen offer a phone number to the system dialer, but only on devices that report
 * telephony support.
 */
package com.hp.android.print.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class TelephonyUtils {
    private static final String TAG = TelephonyUtils.class.getName();

    public static boolean supportsPhoneCalls(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * The context must be an Activity because of the cast below, and phone must not be null.
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
     */
    public static void startDialActivity(Context context, String phone) {
        if (!supportsPhoneCalls(context)) {
            Log.d(TAG, "Device does not have the ability to make phone calls. Not starting dial activity");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone.trim()));
        ActivityUtils.startActivity((Activity) context, intent);
    }
}
