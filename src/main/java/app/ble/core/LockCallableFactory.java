package app.ble.core;

import ble.devices.BeaconScanData;
import ble.devices.HasMacAddress;

import java.util.concurrent.Callable;

/**
 * A factory which generates a callable - eg. a lambda for a lock
 */
public interface LockCallableFactory<T extends HasMacAddress> {
    Callable<T> createCallable(BeaconScanData scannedLock);
}
