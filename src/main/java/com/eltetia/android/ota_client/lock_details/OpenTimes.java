/*
 * Immutable value holding three integer timings, compared and hashed by all three fields.
 */
package com.eltetia.android.ota_client.lock_details;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OpenTimes {

    private final int openPulse;
    private final int openTime;
    private final int closePulse;

    public OpenTimes(int openPulse, int openTime, int closePulse) {
        super();
        this.openPulse = openPulse;
        this.openTime = openTime;
        this.closePulse = closePulse;
    }

    public final int getClosePulse() {
        return closePulse;
    }

    public final int getOpenPulse() {
        return openPulse;
    }

    public final int getOpenTime() {
        return openTime;
    }

    /**
     * True as soon as one timing is above zero: (0, 0, 5) gives true, and (0, -1, 0) gives false.
     */
    public final boolean hasPositiveValue() {
        List<Integer> timings = Arrays
                .asList(this.openPulse, this.openTime, this.closePulse);
        boolean hasPositive = false;
        for (Integer timing : timings) {
            if (timing > 0) {
                hasPositive = true;
                break;
            }
        }
        return hasPositive;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Equal to itself, or to another OpenTimes with the same three values; null and other
        // types give false.
        return this != other ? (other instanceof OpenTimes ? this.openPulse == ((OpenTimes)other).openPulse && this.openTime == ((OpenTimes)other).openTime && this.closePulse == ((OpenTimes)other).closePulse : false) : true;
    }

    @Override
    public int hashCode() {
        // Uses the usual multiplier of 31, so (1, 2, 3) hashes to (1 * 31 + 2) * 31 + 3 = 1026.
        return (this.openPulse * 31 + this.openTime) * 31 + this.closePulse;
    }

    @Override
    @NotNull
    public String toString() {
        return "OpenTimes(openPulse=" + this.openPulse + ", openTime=" + this.openTime + ", closePulse=" + this.closePulse + ")";
    }
}
