/*
 * Callback through which each lock found and its current connection state reach the lock list.
 */
package com.eltetia.android.ota_client;

import ble.devices.ConnectionState;

/**
 * Tells the lock list each lock's state: found (CLOSED), OPENING, OPEN or OUT_OF_REACH.
 */
public interface LockStatusListener {
    void onLockStatus(Lock lock, ConnectionState state);
}
