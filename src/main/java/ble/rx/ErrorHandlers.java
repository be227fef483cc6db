/*
 * Builds RxJava Action1 callbacks. doNothing and logError discard what they receive, and
 * logErrorTo writes one line to a LockController.Logger.
 */
package ble.rx;

import app.ble.core.LockController;

import rx.functions.Action1;

public class ErrorHandlers {

    public static Action1<Object> doNothing() {
        return ErrorHandlers::consume;
    }

    public static Action1<Throwable> logError(final String action, final String error) {
        // ignoreError has an empty body, so this handler drops the throwable and both strings.
        return e -> ErrorHandlers.ignoreError(action, error, e);
    }

    /**
     * Only the error text and the throwable reach logger; action is not included.
     */
    public static Action1<Throwable> logErrorTo(final String action, final String error, final LockController.Logger logger) {
        return e -> ErrorHandlers.reportError(logger, error, action, e);
    }

    private static void reportError(LockController.Logger logger, String error, String action, Throwable e) {
        // With error "connect", this logs "Controller: Error: connect - " followed by the
        // throwable's toString().
        logger.log("Controller: Error: " + error + " - " + e);
    }

    private static void consume(Object o) {}
    private static void ignoreError(String action, String error, Throwable throwable) {}
}
