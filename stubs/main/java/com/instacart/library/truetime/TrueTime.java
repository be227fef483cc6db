package com.instacart.library.truetime;

import java.util.Date;

/**
 * Stand-in for the TrueTime library (not served), with the members the app calls: the clock
 * corrected by the last SNTP answer that TrueTimeRx obtained.
 */
public class TrueTime {
    static volatile Long offsetMillis;

    /** Whether an SNTP answer has been had. */
    public static boolean isInitialized() {
        return offsetMillis != null;
    }

    /** The current time corrected by the SNTP offset. */
    public static Date now() {
        if (offsetMillis == null) {
            throw new IllegalStateException("TrueTime was not initialized");
        }
        // This moves with the wall clock, where the real TrueTime counts from elapsed realtime
        // instead.
        return new Date(System.currentTimeMillis() + offsetMillis);
    }
}
