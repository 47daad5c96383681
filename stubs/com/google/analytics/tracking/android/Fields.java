/*
 * Stand-in for com.google.analytics.tracking.android.Fields of the old analytics library (not
 * served): the key of a custom dimension.
 */
package com.google.analytics.tracking.android;

public class Fields
{
    public static String customDimension(int index)
    {
        return "&cd" + index;
    }
}
