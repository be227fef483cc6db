/*
 * Gives the lock controller one LicenseKey's payload as the key for every beacon, and prefixes the
 * given random bytes with the single byte 0x20.
 */
package com.eltetia.android.ota_client;

import ble.devices.BeaconScanData;
import app.ble.core.LockKeyProvider;
import ble.hex.HexUtil;

import rx.Observable;

public class ScanKeyProvider implements LockKeyProvider {
    private LicenseKey key;

    public ScanKeyProvider(LicenseKey key) {
        this.key = key;
    }

    @Override
    public Observable<byte[]> fetchKey(BeaconScanData beaconScanData) {
        // The scan data is ignored, so every lock gets the same payload.
        return Observable.just(key.getPayload());
    }

    @Override
    public byte[] transformBytes(byte[] randomBytes) {
        String msg = "prepareKey: " + " " + randomBytes;
        return HexUtil.concat(new byte[]{0x20}, randomBytes);
    }
}
