// Stand-in for Firebase Performance's com.google.firebase.perf.FirebasePerformance (not served by any registry).
// Traces are kept locally and never reported.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    public static Trace startTrace(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }
}
