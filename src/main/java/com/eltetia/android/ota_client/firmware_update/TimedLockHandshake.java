/*
 * Sends a time-limited command after the base key exchange. onHandshakeKeys packs the command id,
 * a caller secret and the start and end times into one plaintext, derives a key from it together
 * with the device seed, and writes message types 48, 49 and 55. verifyResponse checks a type-63
 * reply, and isFinished needs both the exchange and that reply. Failures are kept in commandError.
 */
package com.eltetia.android.ota_client.firmware_update;

import app.ble.core.BleUuids;
import ble.hex.HexUtil;
import app.ble.core.EcKeyBundle;
import app.ble.core.LockOperation;
import app.ble.core.SignedKeyRecord;
import app.ble.core.WritePayload;

import com.eltetia.android.ota_client.error.OtaException;
import com.polidea.rxandroidble.RxBleConnection;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class TimedLockHandshake extends BaseLockHandshake {
    private static final UUID WRITE_CHARACTERISTIC_UUID = BleUuids.characteristicUuid;
    /**
     * Only the low byte is sent, so 300 goes out as 44.
     */
    private int commandId;
    private RuntimeException commandError;
    private Date endTime;
    private byte[] secret;
    private Date startTime;
    private boolean verified = false;

    public TimedLockHandshake(EcKeyBundle ecKeyBundle, byte[] secret, Date startTime, Date endTime, int commandId) {
        super(ecKeyBundle);
        this.commandId = commandId;
        this.secret = secret;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    // Returns the next write unchanged; used to chain the writes one after another.
    static Observable passThrough(Observable observable, byte[] response) {
        return observable;
    }

    /**
     * The reply must decrypt to two zero status bytes, then the first 14 bytes of SHA-256(status,
     * encKey, macKey). Any mismatch or exception is kept in commandError and thrown later by
     * createOperationCallable.
     */
    private void verifyResponse(byte[] reply) {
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
        byte[] commandBytes = new byte[]{(byte) this.commandId};
        // Seconds since the epoch as a 4-byte big-endian int, with no offset, unlike the time in
        // the other handshakes. For example, 1,600,000,000,000 ms gives 5F 5E 10 00.
        byte[] startBytes = ByteBuffer.allocate(4).putInt((int) (this.startTime.getTime() / 1000)).array();
        byte[] endBytes = ByteBuffer.allocate(4).putInt((int) (this.endTime.getTime() / 1000)).array();
        // The plaintext is 1 id byte, the secret, then 4 start bytes and 4 end bytes. With a
        // 16-byte secret that is 25 bytes.
        byte[] concat = HexUtil.concat(commandBytes, this.secret, startBytes, endBytes);
        // The derived key covers the seed followed by that plaintext and uses the stored session
        // keys.
        byte[] deriveKey = EcKeyBundle.deriveKey(HexUtil.concat(this.deviceInfo.getSeed(), concat), this.encKey, this.macKey);
        byte[] keyBlock = Arrays.copyOfRange(encryptPayload(deriveKey), 0, 16);
        byte[] seedBlock = Arrays.copyOfRange(encryptPayload(this.deviceInfo.getSeed()), 0, 16);
        // Only the first 16 encrypted bytes of the command are kept for type 55.
        byte[] commandBlock = Arrays.copyOfRange(encryptPayload(concat), 0, 16);
        // Type 48 leads with 1 before the key block, 17 bytes in all.
        WritePayload writePayload = new WritePayload(48, HexUtil.concat(new byte[]{1}, keyBlock));
        WritePayload writePayload2 = new WritePayload(49, seedBlock);
        WritePayload writePayload3 = new WritePayload(55, commandBlock);
        Observable<byte[]> delay = rxBleConnection.writeCharacteristic(WRITE_CHARACTERISTIC_UUID, writePayload.toBytes()).doOnNext(bytes -> {}).delay(this.delayMs, TimeUnit.MILLISECONDS);
        Observable<byte[]> delay2 = rxBleConnection.writeCharacteristic(WRITE_CHARACTERISTIC_UUID, writePayload2.toBytes()).doOnNext(bytes -> {}).delay(this.delayMs, TimeUnit.MILLISECONDS);
        Observable<byte[]> delay3 = rxBleConnection.writeCharacteristic(WRITE_CHARACTERISTIC_UUID, writePayload3.toBytes()).doOnNext(bytes -> {}).delay(this.delayMs, TimeUnit.MILLISECONDS);
        // Each write starts only after the previous one emits and its delayMs pause ends. The lock
        // gets 48, 49, 55 in that order, and a failed write is kept in commandError.
        delay.flatMap(bytes -> delay2.flatMap(new TimedLockNextWrite(delay3)))
                .subscribe(bytes -> {}, throwable -> this.commandError = new RuntimeException(((Throwable) throwable).getMessage()));
    }

    @Override
    public void onError(Exception exc) {
        // The original exception is dropped and only an OtaException with no message is kept, so
        // callers cannot see the cause.
        this.commandError = new OtaException();
    }

    @Override
    public boolean isFinished() {
        // The base flag turns true on the type-8 reply even when its signature fails, so verified
        // is what confirms success.
        return super.isFinished() && this.verified;
    }

    @Override
    public Callable<LockOperation> createOperationCallable() {
        // Thrown as soon as the callable is requested. Otherwise the base callable rechecks the
        // base error when it runs.
        if (this.commandError != null) {
            throw this.commandError;
        }
        return super.createOperationCallable();
    }
}
