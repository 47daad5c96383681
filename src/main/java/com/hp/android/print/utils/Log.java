/*
 * Logs through one class for the whole app: each method passes its tag and message to the matching
 * android.util.Log call and returns that call's result, the number of bytes written.
 */
package com.hp.android.print.utils;

/**
 * The app's log: the android.util.Log calls under the app's own name, so that every part logs
 * through one place.
 */
public final class Log
{
    /** Whether the extra debug logging of the screens is on. */
    public static final boolean LOG = Logger.isDebugEnabled();

    private Log()
    {
    }

    public static boolean isLoggable(String tag, int level)
    {
        // Answers from the platform's log level for the tag.
        return android.util.Log.isLoggable(tag, level);
    }

    public static int v(String tag, String msg)
    {
        // String.valueOf turns a null message into the text "null" before it reaches
        // android.util.Log.
        return android.util.Log.v(tag, String.valueOf(msg));
    }

    public static int d(String tag, String msg)
    {
        return android.util.Log.d(tag, String.valueOf(msg));
    }

    public static int d(String tag, String msg, Throwable tr)
    {
        return android.util.Log.d(tag, String.valueOf(msg), tr);
    }

    public static int i(String tag, String msg)
    {
        return android.util.Log.i(tag, String.valueOf(msg));
    }

    public static int i(String tag, String msg, Throwable tr)
    {
        return android.util.Log.i(tag, String.valueOf(msg), tr);
    }

    public static int w(String tag, String msg)
    {
        return android.util.Log.w(tag, String.valueOf(msg));
    }

    public static int w(String tag, String msg, Throwable tr)
    {
        return android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    public static int e(String tag, String msg)
    {
        return android.util.Log.e(tag, String.valueOf(msg));
    }

    public static int e(String tag, String msg, Throwable tr)
    {
        return android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
