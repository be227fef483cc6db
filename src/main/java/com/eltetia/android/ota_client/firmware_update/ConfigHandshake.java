/*
 * Sends the lock configuration once the base key exchange has produced encKey and macKey.
 * onHandshakeKeys encrypts five 16-byte blocks built from the device seed, the lock properties and
 * a time value fixed at construction, and writes them in order as message types 48 to 52. A
 * type-63 reply is checked through verifyResponse, and isFinished needs both the completed
 * exchange and that reply. Failures from any step land in commandError and are thrown by
 * createOperationCallable.
 */
package com.eltetia.android.ota_client.firmware_update;

import android.content.Context;

import app.ble.core.BleUuids;
import ble.hex.HexUtil;
import app.ble.core.EcKeyBundle;
import app.ble.core.LockOperation;
import app.ble.core.SignedKeyRecord;
import app.ble.core.WritePayload;

import com.eltetia.android.ota_client.clock.DeviceClock;
import com.eltetia.android.ota_client.error.OtaException;
import com.eltetia.android.ota_client.lock_details.LockProperties;
import com.polidea.rxandroidble.RxBleConnection;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class ConfigHandshake extends BaseLockHandshake {
    private static final UUID characteristicUuid = BleUuids.characteristicUuid;
    private RuntimeException commandError;
    private LockProperties lockDetails;
    /**
     * Captured once in the constructor, so the time sent is the construction time, not the moment
     * of the write.
     */
    private long startMillis;
    /**
     * Set only by a type-63 reply that passes both the status check and the hash check.
     */
    private boolean verified = false;

    public ConfigHandshake(Context context, EcKeyBundle ecKeyBundle, LockProperties lockProperties) {
        super(ecKeyBundle);
        this.lockDetails = lockProperties;
        this.startMillis = new DeviceClock(context).getTimeMillis();
    }

    // Returns the next write unchanged; used to chain the writes one after another.
    static Observable passThrough(Observable observable, byte[] response) {
        return observable;
    }

    /**
     * The reply must decrypt to two zero status bytes followed by the first 14 bytes of
     * SHA-256(status, encKey, macKey). Failures are kept in commandError.
     */
    private void verifyResponse(byte[] reply) {
        // A decrypted reply under two bytes makes copyOfRange throw, and the catch below stores
        // that as the error.
        try {
            byte[] decryptAes = EcKeyBundle.decryptAes(this.encKey, this.macKey, reply);
            boolean isSuccess = ResponseChecker.isSuccess(decryptAes);
            boolean equals = Arrays.equals(Arrays.copyOfRange(EcKeyBundle.sha256(HexUtil.concat(Arrays.copyOfRange(decryptAes, 0, 2), this.encKey, this.macKey)), 0, 14), Arrays.copyOfRange(decryptAes, 2, decryptAes.length));
            if (!isSuccess || !equals) {
                this.commandError = new RuntimeException("Received FAILED response from lock");
                return;
            }
            this.verified = true;
        } catch (Exception e) {
            this.commandError = new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void onMessage(int msgType, byte[] data) {
        if (msgType == 63) {
            verifyResponse(data);
        }
    }

    @Override
    public void onHandshakeKeys(RxBleConnection rxBleConnection, SignedKeyRecord signedKeyRecord, byte[] encKey, byte[] macKey) {
        // The value is startMillis / 1000 minus 1410000000, written as a 4-byte big-endian int.
        // For example, 1,500,000,000,000 ms gives 90,000,000, which is sent as 05 5D 4A 80.
        byte[] array = ByteBuffer.allocate(4).putInt(((int) (this.startMillis / 1000)) - 1410000000).array();
        byte[] zeros = new byte[12];
        Arrays.fill(zeros, (byte) 0);
        byte[] trimmedBytes = this.lockDetails.toTrimmedBytes();
        byte[] detailBytes = this.lockDetails.toBytes();
        // The key input is the seed, the trimmed properties, the first 16 bytes of the full
        // properties, the 4 time bytes and 12 zeros. Only the first 16 bytes of each encrypted
        // output are sent.
        byte[] keyBlock = Arrays.copyOfRange(encryptPayload(EcKeyBundle.deriveKey(HexUtil.concat(this.deviceInfo.getSeed(), trimmedBytes, Arrays.copyOfRange(detailBytes, 0, 16), array, zeros), this.encKey, this.macKey)), 0, 16);
        byte[] seedBlock = Arrays.copyOfRange(encryptPayload(this.deviceInfo.getSeed()), 0, 16);
        byte[] timeBlock = Arrays.copyOfRange(encryptPayload(array), 0, 16);
        byte[] detailsBlock = Arrays.copyOfRange(encryptPayload(detailBytes), 0, 16);
        byte[] trimmedBlock = Arrays.copyOfRange(encryptPayload(trimmedBytes), 0, 16);
        // Type 48 carries a leading 3 before the key block, 17 bytes in all. The other four
        // payloads are bare 16-byte blocks.
        WritePayload writePayload = new WritePayload(48, HexUtil.concat(new byte[]{3}, keyBlock));
        WritePayload writePayload2 = new WritePayload(49, seedBlock);
        WritePayload writePayload3 = new WritePayload(50, trimmedBlock);
        WritePayload writePayload4 = new WritePayload(51, detailsBlock);
        WritePayload writePayload5 = new WritePayload(52, timeBlock);
        Observable<byte[]> delay = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload.toBytes()).doOnNext(bytes -> {}).delay(this.delayMs, TimeUnit.MILLISECONDS);
        Observable<byte[]> delay2 = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload2.toBytes()).doOnNext(bytes -> {}).delay(this.delayMs, TimeUnit.MILLISECONDS);
        Observable<byte[]> delay3 = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload3.toBytes()).doOnNext(bytes -> {}).delay(this.delayMs, TimeUnit.MILLISECONDS);
        Observable<byte[]> delay4 = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload4.toBytes()).doOnNext(bytes -> {}).delay(this.delayMs, TimeUnit.MILLISECONDS);
        Observable<byte[]> delay5 = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload5.toBytes()).doOnNext(bytes -> {}).delay(this.delayMs, TimeUnit.MILLISECONDS);
        // Each write waits for the previous one and its delayMs pause. A failed write is kept in
        // commandError.
        delay.flatMap(bytes -> delay2.flatMap(bytes2 -> delay3.flatMap(bytes3 -> delay4.flatMap(new TimedLockNextWrite(delay5)))))
                .subscribe(bytes -> {}, throwable -> this.commandError = new RuntimeException(((Throwable) throwable).getMessage()));
    }

    @Override
    public void onError(Exception exc) {
        // The passed exception is discarded, so callers only see an OtaException with no message.
        this.commandError = new OtaException();
    }

    @Override
    public boolean isFinished() {
        // Both flags are needed, because the base flag turns true on the type-8 reply even when
        // its signature fails.
        return super.isFinished() && this.verified;
    }

    @Override
    public Callable<LockOperation> createOperationCallable() {
        // A stored command error is thrown right away, when the callable is requested. Otherwise
        // the base callable checks the base error when it runs.
        if (this.commandError != null) {
            throw this.commandError;
        }
        return super.createOperationCallable();
    }
}
