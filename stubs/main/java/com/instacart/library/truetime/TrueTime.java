package com.instacart.library.truetime;

import java.util.Date;

/**
 * Stand-in for the TrueTime library (not served), under the names the app calls: the clock
 * corrected by the last SNTP answer that f obtained.
 */
public class e {
    static volatile Long offsetMillis;

    /** Whether an SNTP answer has been had. */
    public static boolean c() {
        return offsetMillis != null;
    }

    /** The current time corrected by the SNTP offset. */
    public static Date d() {
        if (offsetMillis == null) {
            throw new IllegalStateException("TrueTime was not initialized");
        }
        return new Date(System.currentTimeMillis() + offsetMillis);
    }
}
