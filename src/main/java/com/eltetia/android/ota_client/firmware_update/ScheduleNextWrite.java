/*
 * A flatMap function that drops each emitted write result and maps it, via
 * ScheduleHandshake.passThrough, to the Observable given at construction.
 */
package com.eltetia.android.ota_client.firmware_update;

import rx.Observable;
import rx.functions.Func1;

// Ignores the previous write's result and continues with the next write.
public final class ScheduleNextWrite implements Func1 {
    /**
     * The write subscribed once the previous write emits, so flatMap keeps the writes strictly in
     * order.
     */
    private final Observable next;

    public ScheduleNextWrite(Observable observable) {
        this.next = observable;
    }

    @Override
    public final Object call(Object written) {
        // The cast expects byte[]; any other emitted type throws ClassCastException inside the
        // stream.
        return ScheduleHandshake.passThrough(this.next, (byte[]) written);
    }
}
