package app.ble.core;

import ble.devices.BeaconScanData;
import ble.devices.HasMacAddress;

import rx.Observable;

/**
 * Maps a scanned lock to the lock object emitted by the scan
 */
public interface LockMapper<T extends HasMacAddress> {
    Observable<T> mapLock(BeaconScanData lockWrapper);
}
