// Stand-in for Firebase Performance's com.google.firebase.perf.metrics.Trace (not served by any registry).
// Counts and times locally; nothing is reported.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, Long> counters = new HashMap<>();
    private long startTime;
    private long stopTime;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    public void incrementCounter(String counterName) {
        incrementCounter(counterName, 1);
    }

    public synchronized void incrementCounter(String counterName, long by) {
        Long old = counters.get(counterName);
        counters.put(counterName, (old == null ? 0 : old) + by);
    }

    public String getName() {
        return name;
    }
}
