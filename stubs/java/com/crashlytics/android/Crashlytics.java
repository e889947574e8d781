// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (not served by any registry).
// Nothing is reported: log lines go to the Android log, exceptions are printed there.
package com.crashlytics.android;

import android.util.Log;

/**
 * setString only writes key=value to the debug log, whereas the library attaches the key to later
 * crash reports.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
