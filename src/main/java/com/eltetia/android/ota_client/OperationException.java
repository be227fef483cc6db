/*
 * Unchecked exception with no message, raised when a lock operation cannot be prepared.
 */
package com.eltetia.android.ota_client;

/**
 * Thrown when a lock operation can't be built, e.g. when the phone's clock can't be trusted.
 */
public class OperationException extends RuntimeException {
    public OperationException() {
        super();
    }
}
