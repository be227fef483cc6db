/*
 * Declares the listener for BLE events: scan results, per-device connection and state changes,
 * device and general errors, and BleException. The type parameter ties each device callback to
 * something with a MAC address.
 */
package ble.callbacks;

import ble.devices.BeaconScanData;
import ble.devices.ConnectionState;
import ble.devices.HasMacAddress;
import ble.errors.BleException;

public interface ConnectionCallbacks<T extends HasMacAddress> {

    void onScanResult(BeaconScanData scanData);

    void onConnectionStateChange(T device, ConnectionState state);

    void onError(Throwable throwable);

    void onDeviceError(T device, Throwable error);

    void onDeviceStateChange(T device, ConnectionState state);

    void onBleException(BleException bleException);
}
