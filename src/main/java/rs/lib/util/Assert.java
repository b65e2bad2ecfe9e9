package rs.lib.util;

import android.util.Log;

import rs.lib.log.Debug;

public final class Assert {

    /** Throws on a failed check only when Debug is enabled; otherwise logs it and returns. */
    public static void check(boolean condition, String message) {
        if (condition) return;
        if (Debug.enabled) throw new AssertionError(message);
        Log.e("Assert", message);
    }
}
