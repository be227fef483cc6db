/*
 * Holds one license key, parsed from a hex string together with a phone number, and matches it
 * against beacon data. The decoded key is split into a 6-byte signature and a payload. An
 * EcKeyBundle is parsed from the key string joined with the phone number. The key travels as a
 * Parcelable; the cipher is not written to the parcel but rebuilt when the key is unparceled.
 */
package com.eltetia.android.ota_client;

import android.os.Parcel;
import android.os.Parcelable;

import ble.hex.HexUtil;
import app.ble.core.EcKeyBundle;

import java.util.Arrays;

public class LicenseKey implements Parcelable {
    private byte[] signature = new byte[6];
    private byte[] payload;
    private String keyString, phoneNumber;
    private int chain, hotelId;
    private EcKeyBundle cipher;

    public LicenseKey(String keyString, String phoneNumber, int chain, int hotelId) {
        this.keyString = keyString;
        this.phoneNumber = phoneNumber;
        this.cipher = EcKeyBundle.parse(keyString + phoneNumber);
        this.chain = chain;
        this.hotelId = hotelId;
        // keyString must decode to at least 7 bytes: byte 0 is dropped, bytes 1 to 6 become the
        // signature, and everything from byte 7 on is the payload.
        byte[] arr = HexUtil.fromHex(keyString);
        for (int i = 1; i < 7; i++) {
            signature[i - 1] = arr[i];
        }
        payload = Arrays.copyOfRange(arr, 7, arr.length);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one side
     * needs the same change to the other.
     */
    protected LicenseKey(Parcel in) {
        chain = in.readInt();
        hotelId = in.readInt();
        keyString = in.readString();
        phoneNumber = in.readString();
        signature = in.createByteArray();
        payload = in.createByteArray();
        cipher = EcKeyBundle.parse(keyString + phoneNumber);
    }

    /**
     * Checks the XOR-masked signature bytes of the beacon data against this key's signature.
     */
    public boolean matches(byte[] beaconData) {
        // beaconData must be at least 27 bytes long, because bytes 8 to 13 are XORed with bytes 21
        // to 26.
        byte[] otherSignature = new byte[6];
        // When the stored signature ends in two zero bytes, only its first two bytes are compared.
        // Example: beacon bytes 8 and 21 of 0x12 and 0x34 give 0x26, which must equal
        // signature[0].
        if (signature[0] == (byte) (beaconData[8] ^ beaconData[21])
                && signature[1] == (byte) (beaconData[8 + 1] ^ beaconData[21 + 1])
                && signature[4] == (byte) 0x00
                && signature[5] == (byte) 0x00) {
            return true;
        } else {
            for (int i = 0; i < 6; ++i) {
                otherSignature[i] = (byte) (beaconData[i + 8] ^ beaconData[i + 8 + 13]);
            }

            // Otherwise all six unmasked bytes must equal the signature.
            return Arrays.equals(otherSignature, signature);
        }
    }

    public static final Creator<LicenseKey> CREATOR = new Creator<LicenseKey>() {
        @Override
        public LicenseKey createFromParcel(Parcel in) {
            return new LicenseKey(in);
        }

        @Override
        public LicenseKey[] newArray(int size) {
            return new LicenseKey[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public EcKeyBundle getCipher() {
        return cipher;
    }

    public int getChain() {
        return chain;
    }

    public int getHotelId() {
        return hotelId;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(chain);
        dest.writeInt(hotelId);
        dest.writeString(keyString);
        dest.writeString(phoneNumber);
        dest.writeByteArray(signature);
        dest.writeByteArray(payload);
    }
}
