/*
 * Immutable pair of a lock's MAC address and device name, built from a beacon scan result and
 * passed between activities as a Parcelable.
 */
package com.eltetia.android.ota_client;

import android.os.Parcel;
import android.os.Parcelable;

import ble.devices.BeaconScanData;
import ble.devices.HasMacAddress;

/**
 * A lock found by the scan, handed between the screens.
 */
public class Lock implements Parcelable, HasMacAddress {
    private final String macAddress;
    private final String name;

    public Lock(String macAddress, String name) {
        this.macAddress = macAddress;
        this.name = name;
    }

    public static Lock fromBeacon(BeaconScanData beacon) {
        return new Lock(beacon.getMacAddress(), beacon.getDeviceName());
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order, address then name, must match the read order in createFromParcel, because
        // Parcel strings come back by position.
        dest.writeString(macAddress);
        dest.writeString(name);
    }

    public static final Creator<Lock> CREATOR = new Creator<Lock>() {
        @Override
        public Lock createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the first readString gives the address and
            // the second the name; a null name, as LockConnector builds, comes back as null.
            return new Lock(in.readString(), in.readString());
        }

        @Override
        public Lock[] newArray(int size) {
            return new Lock[size];
        }
    };
}
