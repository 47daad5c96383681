/*
 * Formats a bundle for log lines by handing it to DialogUtils.bundleToString.
 */
package com.hp.android.print.utils;

import android.os.Bundle;

/**
 * Bundles as text for the logs.
 */
public final class BundleUtils
{
    private BundleUtils()
    {
    }

    /** "{key=value, ...}", or "null". */
    public static String formatBundle(Bundle bundle)
    {
        return DialogUtils.bundleToString(bundle);
    }
}
