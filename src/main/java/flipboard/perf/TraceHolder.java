package flipboard.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * This is a helper static class for perf traces.
 */

public final class TraceHolder {
    /**
     * Shared mutable static with no synchronization; callers must agree on who sets and clears it.
     */
    public static Trace currentTrace;

    /**
     * traceName is for perf name for certain Trace, to know if the Trace should apply to this traceName.
     */
    public static String traceName;
}
