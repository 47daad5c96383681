/*
 * Reports whether external storage can be read, from the platform's storage state; the three
 * methods give the same answer.
 */
package com.hp.android.print.utils;

import android.os.Environment;

/**
 * Whether the external storage can be read now.
 */
public final class ExternalStorageStateOverseer
{
    private ExternalStorageStateOverseer()
    {
    }

    /** Mounted, read-write or read-only. */
    public static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Read-only counts as readable; every other state, such as removed or unmounted, reads as
        // false.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isAvailable()
    {
        return isExternalStorageMounted();
    }

    public static boolean isExternalStorageAvailable()
    {
        return isExternalStorageMounted();
    }
}
