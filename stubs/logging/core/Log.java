// Stand-in for the logging library the BLE discovery library logs through (not served by any
// registry): printf-style trace, warn and error lines, handed to android.util.Log.
package logging.core;

public final class Log {
    private static final String TAG = "BleDiscover";

    private Log() {
    }

    public static void trace(String format, Object... args) {
        android.util.Log.v(TAG, String.format(format, args));
    }

    public static void warn(String format, Object... args) {
        android.util.Log.w(TAG, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        android.util.Log.e(TAG, String.format(format, args));
    }
}
