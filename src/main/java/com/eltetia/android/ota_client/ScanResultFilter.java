/*
 * Lets a BLE scan pass only advertisements that a given license key recognises. getScanFilters
 * narrows the scan itself to one manufacturer ID, and call then checks each raw scan record
 * against the primary key, then the secondary one.
 */
package com.eltetia.android.ota_client;

import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;

import rx.functions.Func1;

/**
 * Passes the scan records of locks that either key opens.
 */
public class ScanResultFilter implements Func1<ScanResult, Boolean> {
    public static final int MANUFACTURER_ID = 533;

    private final LicenseKey primary;
    private final LicenseKey secondary;

    public ScanResultFilter(LicenseKey primary, LicenseKey secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public ScanFilter[] getScanFilters() {
        // An empty data array sets no byte pattern, so any advertisement carrying this
        // manufacturer ID passes the scan filter.
        return new ScanFilter[]{new ScanFilter.Builder().setManufacturerData(MANUFACTURER_ID, new byte[]{}).build()};
    }

    @Override
    public Boolean call(ScanResult scanResult) {
        byte[] record = scanResult.getScanRecord().getBytes();
        // A null key is skipped, and with both null every record is rejected; the secondary key is
        // tried only when the primary does not match.
        return (primary != null && primary.matches(record)) || (secondary != null && secondary.matches(record));
    }
}
