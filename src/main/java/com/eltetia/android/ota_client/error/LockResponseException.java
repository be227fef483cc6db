/*
 * Unchecked error for a failed lock reply that also carries the status code the lock returned.
 */
package com.eltetia.android.ota_client.error;

public class LockResponseException extends RuntimeException {
    private int code;

    public LockResponseException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
