/*
 * Logs a name with SystemClock.uptimeMillis, which excludes deep sleep, so marks are comparable
 * only within one awake stretch.
 */
package flipboard.util;

import android.os.SystemClock;

/**
 * Marks named points in time in the debug log, to follow the timing of animations and screens.
 */
public final class DebugTrace {

    private DebugTrace() {
    }

    public static void mark(String name) {
        Logger2.main.debug("trace %s at %d ms", name, SystemClock.uptimeMillis());
    }
}
