/*
 * Turns a BLE scan result into a Parcelable record holding the MAC address, device name, raw scan
 * record, UUID and major. fromScanResult first checks for a second record layout and, if it finds
 * one, rewrites the bytes in place into the offsets the extractors read. The UUID is then always
 * bytes 14 to 29, and major is bytes 13 and 12. Parcel reads must follow the same field order as
 * writeToParcel.
 */
package ble.devices;

import android.os.Parcel;
import android.os.Parcelable;

import ble.hex.HexUtil;

import com.polidea.rxandroidble.scan.ScanResult;

public class BeaconScanData implements Parcelable, HasMacAddress {
    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<BeaconScanData> CREATOR = new Creator<BeaconScanData>() {
        @Override
        public BeaconScanData createFromParcel(Parcel in) {
            return new BeaconScanData(in);
        }

        @Override
        public BeaconScanData[] newArray(int size) {
            return new BeaconScanData[size];
        }
    };

    private String macAddress;
    private String uuid;
    private String major;
    private String deviceName;
    private byte[] scanRecord;

    /**
     * The read order is macAddress, uuid, major, scanRecord, deviceName, mirroring writeToParcel.
     * A change to one side must be matched on the other.
     */
    protected BeaconScanData(Parcel in) {
        macAddress = in.readString();
        uuid = in.readString();
        major = in.readString();
        scanRecord = in.createByteArray();
        deviceName = in.readString();
    }

    private BeaconScanData(String macAddress, String uuid, String major, byte[] scanRecord, String deviceName) {
        this.macAddress = macAddress;
        this.uuid = uuid;
        this.major = major;
        this.scanRecord = scanRecord;
        this.deviceName = deviceName;
    }

    public static BeaconScanData fromScanResult(ScanResult scanResult) {
        byte[] scanRecord = scanResult.getScanRecord().getBytes();
        // The length test keeps every index used below valid. The highest index read is 54, and
        // the length must be at least 57.
        if(scanRecord.length> 56 && scanRecord[31] == 5 && scanRecord[32] == 3) {
            scanRecord[3] = 3;
            scanRecord[4] = 25;
            scanRecord[5] = scanRecord[34];
            scanRecord[6] = scanRecord[33];
            scanRecord[7] = 22;
            scanRecord[8] = -1;
            scanRecord[9] = 21;
            scanRecord[10] = 2;
            scanRecord[11] = scanRecord[35];
            scanRecord[12] = scanRecord[34];
            scanRecord[13] = scanRecord[33];
            // Copies bytes 39 to 54 into offsets 29 down to 14 in reverse. For example, i = 0
            // copies byte 39 to offset 29, and i = 15 copies byte 54 to offset 14.
            for(int i = 0; i < 16; ++i) {
                scanRecord[29 - i] = scanRecord[i + 39];
            }
        }
        String macAddress = scanResult.getBleDevice().getMacAddress();
        String deviceName = scanResult.getBleDevice().getName();
        return new BeaconScanData( macAddress, extractUuid(scanRecord), extractMajor(scanRecord), scanRecord, deviceName);
    }

    /**
     * Requires at least 30 bytes and returns 32 uppercase hex characters.
     */
    private static String extractUuid(byte[] record) {
        byte[] uuidBytes = new byte[16];
        int j = 0;
        for(int i = 14; i < 30; i++) {
            uuidBytes[j] = record[i];
            j++;
        }
        return HexUtil.toHex(uuidBytes).toUpperCase();
    }

    private static String extractMajor(byte[] record) {
        // Puts byte 13 first. Bytes 12 = 0x01 and 13 = 0x02 give "0201".
        byte[] majorBytes = new byte[]{record[13], record[12]};
        return HexUtil.toHex(majorBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(macAddress);
        dest.writeString(uuid);
        dest.writeString(major);
        dest.writeByteArray(scanRecord);
        dest.writeString(deviceName);
    }
}
