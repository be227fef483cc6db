/*
 * Reads the lock's nonce and properties after the base key exchange. onHandshakeKeys sends a key
 * block, a time block and then two type-64 requests, tagged 66 and 67 in their first plaintext
 * byte, in that order. onMessage checks a type-65 status reply and stores the nonce from a type-66
 * reply. It then combines that nonce with the type-67 reply into a LockProperties that it passes
 * to the listener. isFinished needs the exchange plus both replies, and every failure is kept in
 * commandError for createOperationCallable to throw.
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

public class ScheduleHandshake extends BaseLockHandshake {
    private boolean detailsReceived = false;
    private RuntimeException commandError;
    private LockDetailsListener listener;
    /**
     * Holds the two clear bytes from the type-66 reply followed by its decrypted remainder. The
     * type-67 parse needs this value, so the type-66 reply must come first, or this is still null.
     */
    private byte[] lockNonce;
    private boolean nonceReceived = false;
    /**
     * Taken once in the constructor, so the time sent is the construction time.
     */
    private long startMillis;
    private UUID characteristicUuid = BleUuids.characteristicUuid;

    public ScheduleHandshake(Context context, EcKeyBundle ecKeyBundle, LockDetailsListener lockDetailsListener, LockOperation.Listener operationListener) {
        super(ecKeyBundle, 200);
        this.listener = lockDetailsListener;
        addListener(operationListener);
        this.startMillis = new DeviceClock(context).getTimeMillis();
    }

    // Returns the next write unchanged; used to chain the writes one after another.
    static Observable passThrough(Observable observable, byte[] response) {
        return observable;
    }

    @Override
    public void onMessage(int msgType, byte[] data) {
        if (msgType != 65) {
            if (msgType == 66) {
                try {
                    // The first two payload bytes travel in clear and only the rest is decrypted.
                    // For example, an 18-byte payload gives a 2-byte prefix and 16 decrypted
                    // bytes.
                    byte[] decryptAes = EcKeyBundle.decryptAes(this.encKey, this.macKey, Arrays.copyOfRange(data, 2, data.length));
                    this.lockNonce = HexUtil.concat(Arrays.copyOfRange(data, 0, 2), decryptAes);
                    this.nonceReceived = true;
                } catch (Exception e) {
                    this.commandError = new RuntimeException(e.getMessage());
                }
            } else if (msgType == 67) {
                try {
                    byte[] decryptAes = EcKeyBundle.decryptAes(this.encKey, this.macKey, Arrays.copyOfRange(data, 2, data.length));
                    // Here the order is reversed: the decrypted part comes first and the two clear
                    // bytes are appended after it.
                    this.listener.onLockDetails(LockProperties.Companion.fromBytes(this.lockNonce, HexUtil.concat(decryptAes, Arrays.copyOfRange(data, 0, 2))));
                    this.detailsReceived = true;
                } catch (Exception e) {
                    this.commandError = new RuntimeException(e.getMessage());
                }
            }
        } else {
            try {
                // Only the two status bytes are checked here, with no hash comparison as in the
                // other replies, and this reply is not needed for isFinished.
                if (!ResponseChecker.isSuccess(EcKeyBundle.decryptAes(this.encKey, this.macKey, data))) {
                    this.commandError = new RuntimeException("Received FAILED response from lock");
                }
            } catch (Exception e) {
                this.commandError = new RuntimeException(e.getMessage());
            }
        }
    }

    @Override
    public void onHandshakeKeys(RxBleConnection rxBleConnection, SignedKeyRecord signedKeyRecord, byte[] encKey, byte[] macKey) {
        byte[] zeros = new byte[12];
        Arrays.fill(zeros, (byte) 0);
        // The value is startMillis / 1000 minus 1410000000 as a big-endian int. Together with the
        // 12 zero bytes it fills one 16-byte block.
        byte[] array = ByteBuffer.allocate(4).putInt(((int) (this.startMillis / 1000)) - 1410000000).array();
        byte[] concat = HexUtil.concat(array, zeros);
        byte[] request66 = new byte[]{66, 0, 0};
        byte[] request67 = new byte[]{67, 0, 0};
        byte[] deriveKey = EcKeyBundle.deriveKey(HexUtil.concat(request66), encKey, macKey);
        // Three request bytes plus the first 13 derived bytes make a 16-byte plaintext for each
        // request block.
        byte[] request66Key = Arrays.copyOfRange(deriveKey, 0, 13);
        byte[] request67Key = Arrays.copyOfRange(EcKeyBundle.deriveKey(HexUtil.concat(request67), encKey, macKey), 0, 13);
        byte[] timeKey = EcKeyBundle.deriveKey(HexUtil.concat(concat), encKey, macKey);
        byte[] keyBlock = Arrays.copyOfRange(encryptPayload(HexUtil.concat(Arrays.copyOfRange(timeKey, 0, 16))), 0, 16);
        byte[] request66Block = Arrays.copyOfRange(encryptPayload(HexUtil.concat(request66, request66Key)), 0, 16);
        byte[] request67Block = Arrays.copyOfRange(encryptPayload(HexUtil.concat(request67, request67Key)), 0, 16);
        byte[] timeBlock = Arrays.copyOfRange(encryptPayload(concat), 0, 16);
        // Type 48 carries a leading 1 before the key block. Payloads 3 and 4 share type 64 and
        // differ only in the encrypted request.
        WritePayload writePayload = new WritePayload(48, HexUtil.concat(new byte[]{1}, keyBlock));
        WritePayload writePayload2 = new WritePayload(52, timeBlock);
        WritePayload writePayload3 = new WritePayload(64, request66Block);
        WritePayload writePayload4 = new WritePayload(64, request67Block);
        // These pauses are a fixed 300 ms rather than delayMs, and the last write has none because
        // nothing follows it.
        Observable<byte[]> delay = rxBleConnection.writeCharacteristic(this.characteristicUuid, writePayload.toBytes()).doOnNext(bytes -> {}).delay(300, TimeUnit.MILLISECONDS);
        Observable<byte[]> delay2 = rxBleConnection.writeCharacteristic(this.characteristicUuid, writePayload2.toBytes()).doOnNext(bytes -> {}).delay(300, TimeUnit.MILLISECONDS);
        Observable<byte[]> delay3 = rxBleConnection.writeCharacteristic(this.characteristicUuid, writePayload3.toBytes()).doOnNext(bytes -> {}).delay(300, TimeUnit.MILLISECONDS);
        Observable<byte[]> doOnNext = rxBleConnection.writeCharacteristic(this.characteristicUuid, writePayload4.toBytes()).doOnNext(bytes -> {});
        // Writes go strictly in order: 48, 52, 64 (request 66), 64 (request 67). A failed
        // write is kept in commandError.
        delay.flatMap(bytes -> delay2.flatMap(bytes2 -> delay3.flatMap(new ScheduleNextWrite(doOnNext))))
                .subscribe(bytes -> {}, throwable -> this.commandError = new RuntimeException(((Throwable) throwable).getMessage()));
    }

    @Override
    public void onError(Exception exc) {
        // The passed exception is dropped, and only an OtaException with no message is kept.
        this.commandError = new OtaException();
    }

    @Override
    public boolean isFinished() {
        return super.isFinished() && this.nonceReceived && this.detailsReceived;
    }

    @Override
    public Callable<LockOperation> createOperationCallable() {
        // Thrown when the callable is requested. Otherwise the base callable rechecks the base
        // error when it runs.
        if (this.commandError != null) {
            throw this.commandError;
        }
        return super.createOperationCallable();
    }

    /**
     * Called once for each type-67 reply that decrypts and parses.
     */
    public interface LockDetailsListener {
        void onLockDetails(LockProperties lockProperties);
    }
}
