/*
 * Keeps one counter shared by every caller and hands out request codes from it. The atomic
 * increment gives concurrent callers different counter values.
 */
package flipboard.gui.section;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for activities started for a result, so each start can be told apart
 * when its result comes back.
 */
public final class ErrorReporter {

    /** Request codes must fit in the lower 16 bits; the counter wraps around before that. */
    private static final int MAX_REQUEST_CODE = 0xFFFF;

    private static final AtomicInteger lastRequestCode = new AtomicInteger();

    private ErrorReporter() {
    }

    /**
     * @return a request code not handed out recently, between 1 and 0xFFFF
     */
    public static int nextRequestCode() {
        // The remainder maps the counter into 0 to 0xFFFE and the +1 shifts that to 1 to 0xFFFF.
        // The first call (counter 1) returns 2; counter 65534 returns 65535; counter 65535 returns
        // 1, and the cycle starts again.
        return lastRequestCode.incrementAndGet() % MAX_REQUEST_CODE + 1;
    }
}
