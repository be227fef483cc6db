/*
 * Retry predicate: call returns true while attempt is at most maxRetries. With maxRetries 3,
 * attempt 3 gives true and attempt 4 gives false.
 */
package ble.rx;

import rx.functions.Func2;

public class RetryPredicate implements Func2<Integer, Throwable, Boolean> {
    /**
     * The default of 5 is always replaced, because the only constructor assigns this field.
     */
    private int maxRetries = 5;

    public RetryPredicate(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public Boolean call(Integer attempt, Throwable throwable) {
        return attempt <= this.maxRetries;
    }
}
