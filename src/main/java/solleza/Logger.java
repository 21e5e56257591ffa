package solleza;

import android.util.Log;

/**
 * Writes findings to android.util.Log: reports at error level, warnings at warning level.
 */
public class Logger {

    public static final String TAG = "RootDetector";

    public void report(String key, String value) {
        // Each line reads "key: value". The tests take the value after the first ": ".
        Log.e(TAG, key + ": " + value);
    }

    public void warn(String key, String value) {
        Log.w(TAG, key + ": " + value);
    }

    /** A check that failed with an exception. */
    public void error(Exception e) {
        // Also at error level and under the same tag, so error-level lists include failures.
        Log.e(TAG, "check failed", e);
    }
}
