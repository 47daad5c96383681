/*
 * Converts density-independent pixels to device pixels through DialogUtils.dpToPx.
 */
package com.hp.android.print.utils;

import android.content.Context;

/**
 * Screen measures.
 */
public final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    public static int dpToPx(Context context, int dp)
    {
        return DialogUtils.dpToPx(context, dp);
    }
}
