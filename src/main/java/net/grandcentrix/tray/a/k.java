/*
 * Static logging helpers that send every message to android.util.Log under one shared, changeable
 * tag. Null messages become empty strings, and verbose output is gated by a cached loggability
 * flag.
 */
package net.grandcentrix.tray.a;

import android.util.Log;

public class k {

    private static String b = "Tray";

    /**
     * Checked once per tag, so d stays silent or loud until c is called again, even if the log
     * level changes in the meantime.
     */
    public static boolean a = Log.isLoggable(b, Log.VERBOSE);

    k() {
        throw new IllegalStateException("no instances");
    }

    public static void a(String line) {
        if (line == null) {
            line = "";
        }
        Log.d(b, line);
    }

    public static void a(Throwable throwable, String line) {
        Log.e(b, line, throwable);
    }

    public static void b(String line) {
        if (line == null) {
            line = "";
        }
        Log.e(b, line);
    }

    public static void b(Throwable throwable, String line) {
        Log.wtf(b, line, throwable);
    }

    public static void c(final String tag) {
        // Logged before the swap, so this line still goes out under the old tag.
        a("Changing log tag to " + tag);
        b = tag;
        a = Log.isLoggable(b, Log.VERBOSE);
    }

    public static void d(String line) {
        if (a) {
            if (line == null) {
                line = "";
            }
            Log.v(b, line);
        }
    }

    public static void e(String line) {
        if (line == null) {
            line = "";
        }
        Log.w(b, line);
    }

    public static void f(String line) {
        if (line == null) {
            line = "";
        }
        Log.wtf(b, line);
    }
}
