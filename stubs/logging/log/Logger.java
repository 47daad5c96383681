// Stand-in for the logging library's printf-style logger (not served by any registry): hands each
// line to android.util.Log.
package logging.log;

public final class Logger {
    private static final String TAG = "BleDiscover";

    private Logger() {
    }

    public static void log(String format, Object... args) {
        android.util.Log.d(TAG, String.format(format, args));
    }
}
