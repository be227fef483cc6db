package app.ble.core;

import ble.devices.BeaconScanData;

import rx.Observable;

/**
 * Provides the fetching and preprocessing interface for keys required
 * by remote devices.
 */
public interface LockKeyProvider {
    Observable<byte[]> fetchKey(BeaconScanData scannedLock);

    byte[] transformBytes(byte[] bytes);
}
