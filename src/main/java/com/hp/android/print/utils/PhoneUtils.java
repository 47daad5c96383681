/*
 * Opens the phone's dialer with a tel: uri built from the number, so the user still places the
 * call; the result is whatever ActivityLauncher.launch reports.
 */
package com.hp.android.print.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Calls from the app: opens the dialer with the number filled in.
 */
public final class PhoneUtils
{
    private PhoneUtils()
    {
    }

    public static boolean dial(Context context, String phoneNumber)
    {
        return ActivityLauncher.launch(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
    }
}
