// Stand-in for the shrunk logging class (package c.a) the BLE scanner and GATT connection log
// through; its library is not served. a: debug, b: info, c: error with a cause, d: warning;
// each takes a printf-style format and hands the line to android.util.Log.
package c.a;

public final class c_2 {
    private static final String TAG = "BleDiscover";

    private c_2() {
    }

    public static void a(String format, Object... args) {
        android.util.Log.d(TAG, String.format(format, args));
    }

    public static void b(String format, Object... args) {
        android.util.Log.i(TAG, String.format(format, args));
    }

    public static void c(Throwable cause, String format, Object... args) {
        android.util.Log.e(TAG, String.format(format, args), cause);
    }

    public static void d(String format, Object... args) {
        android.util.Log.w(TAG, String.format(format, args));
    }
}
