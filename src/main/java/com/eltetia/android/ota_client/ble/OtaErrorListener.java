/*
 * Receives module status text, raw error replies such as "E038", and retry notices.
 */
package com.eltetia.android.ota_client.ble;

/**
 * Errors and retries reported by the lock's module.
 */
public interface OtaErrorListener {
    void onUiStatusChanged(String status);

    void onUiReceiveErrorData(String message);

    void onRetry();
}
