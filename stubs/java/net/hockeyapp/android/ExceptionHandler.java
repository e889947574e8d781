// Stand-in for HockeySDK's net.hockeyapp.android.ExceptionHandler (not served by any registry).
// Nothing is saved or uploaded: the exception and the listener's description go to the Android log.
package net.hockeyapp.android;

import android.util.Log;

public class ExceptionHandler {
    public static void saveException(Throwable exception, Thread thread, CrashManagerListener listener) {
        String description = listener != null ? listener.getDescription() : null;
        Log.w("HockeyApp", "exception on " + (thread != null ? thread.getName() : "?")
                + (description != null ? "\n" + description : ""), exception);
    }
}
