/*
 * Records the elapsed realtime once, at construction, and getMillis subtracts it from the current
 * value, so each call returns the time elapsed so far.
 */
package com.renlenex.analytics;

import android.os.SystemClock;

/**
 * Measures the time from its creation, for PAanalytics.logTimedEvent. The clock is the monotonic
 * elapsed realtime, so changes of the wall clock do not affect it.
 */
public class TimeInterval {

    private final long startMillis = SystemClock.elapsedRealtime();

    /**
     * Milliseconds since this interval was created.
     */
    public long getMillis() {
        return SystemClock.elapsedRealtime() - startMillis;
    }
}
