/*
 * Receives connection changes, UI state codes, disconnect causes, readiness, the end of a clear
 * and the return to idle.
 */
package com.eltetia.android.ota_client.ble;

/**
 * Connection and command states of the lock's module during an install.
 */
public interface OtaStateListener {
    void onStateChanged(boolean connected);

    void onUiStateChanged(int uiState);

    void onUiDisconnected(int cause);

    void onDeviceReady();

    void onDeviceCleared();

    void onIdle();
}
