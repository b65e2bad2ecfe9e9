package rs.lib.log;

import android.util.Log;

/**
 * Logs the values and exceptions meant for the crash report; no crash service is sent anything.
 */
public final class CrashReporter {
    public static final CrashReporter instance = new CrashReporter();

    private static final String TAG = "CrashReporter";

    public void putValue(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public void report(Throwable e) {
        Log.e(TAG, "report", e);
    }
}
