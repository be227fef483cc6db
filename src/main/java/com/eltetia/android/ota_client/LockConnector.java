/*
 * Turns BLE callbacks into two listener lists: every state change, whether reported for a
 * connection, a device or a scan result, goes to the LockStatusListeners as a Lock plus a
 * ConnectionState, and every kind of error goes to the ConnectionListeners. The single
 * StatusListener given at construction is also told whenever a lock is reported OUT_OF_REACH.
 * Adding a listener that is already present does nothing, and status listeners can't be removed
 * here.
 */
package com.eltetia.android.ota_client;

import ble.callbacks.ConnectionCallbacks;
import ble.devices.BeaconScanData;
import ble.devices.ConnectionState;
import ble.devices.HasMacAddress;
import ble.errors.BleException;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives LockController's callbacks and passes lock states to the status listeners and errors
 * to the connection listeners.
 */
public class LockConnector implements ConnectionCallbacks<HasMacAddress> {
    private final StatusListener statusListener;
    private final List<LockStatusListener> statusListeners = new ArrayList<>();
    private final List<ConnectionListener> connectionListeners = new ArrayList<>();

    public LockConnector(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void addStatusListener(LockStatusListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * LockController reports here a scanned lock that has not advertised for 20 seconds.
     */
    @Override
    public void onScanResult(BeaconScanData scanData) {
        // Always sent as OUT_OF_REACH, so a stale beacon both updates the status listeners and
        // reaches statusListener.onDisconnected.
        notifyStatus(Lock.fromBeacon(scanData), ConnectionState.OUT_OF_REACH);
    }

    @Override
    public void onConnectionStateChange(HasMacAddress device, ConnectionState state) {
        notifyStatus(device, state);
    }

    @Override
    public void onDeviceStateChange(HasMacAddress device, ConnectionState state) {
        notifyStatus(device, state);
    }

    @Override
    public void onError(Throwable throwable) {
        notifyError(throwable);
    }

    @Override
    public void onDeviceError(HasMacAddress device, Throwable error) {
        // The device is dropped; connection listeners see only the error.
        notifyError(error);
    }

    @Override
    public void onBleException(BleException bleException) {
        notifyError(bleException);
    }

    private void notifyStatus(HasMacAddress device, ConnectionState state) {
        // A device that is not already a Lock is rebuilt from its MAC alone, so its name is null.
        Lock lock = device instanceof Lock ? (Lock) device : new Lock(device.getMacAddress(), null);
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (LockStatusListener listener : new ArrayList<>(statusListeners)) {
            listener.onLockStatus(lock, state);
        }
        if (state == ConnectionState.OUT_OF_REACH) {
            statusListener.onDisconnected(lock);
        }
    }

    private void notifyError(Throwable error) {
        for (ConnectionListener listener : new ArrayList<>(connectionListeners)) {
            listener.onConnectionError(error);
        }
    }

    public interface StatusListener {
        void onDisconnected(Lock lock);
    }

    public interface ConnectionListener {
        void onConnectionError(Throwable throwable);
    }
}
