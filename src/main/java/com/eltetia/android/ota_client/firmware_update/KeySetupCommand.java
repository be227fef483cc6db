/*
 * Runs once the base handshake has produced encryption keys: onHandshakeKeys sends five encrypted
 * writes in a fixed order, and onMessage collects the lock's replies as they arrive. Errors from
 * any step are stored rather than thrown on the BLE thread, and createOperationCallable rethrows
 * the stored error when the caller builds the operation. isFinished stays false until both the
 * status reply and the details reply have been handled.
 */
package com.eltetia.android.ota_client.firmware_update;

import android.content.Context;

import app.ble.core.BleUuids;
import app.ble.core.EcKeyBundle;
import app.ble.core.LockOperation;
import app.ble.core.SignedKeyRecord;
import app.ble.core.WritePayload;
import ble.hex.HexUtil;

import com.eltetia.android.ota_client.OperationException;
import com.eltetia.android.ota_client.clock.NetworkTimeProvider;
import com.eltetia.android.ota_client.error.OtaException;
import com.eltetia.android.ota_client.lock_details.LockProperties;
import com.eltetia.android.ota_client.lock_setup.RoomInfoPacket;
import com.polidea.rxandroidble.RxBleConnection;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * Writes a room's setup after the base handshake (48 key, 49 seed, 53 room info), then asks for
 * the lock's details as ScheduleHandshake does (two type-64 requests for 66 and 67). The details
 * go to the listener; it finishes when the type-63 reply verifies and the details have arrived.
 */
public class KeySetupCommand extends BaseLockHandshake {
    private static final UUID characteristicUuid = BleUuids.characteristicUuid;
    /**
     * Holds the most recent failure; a later failure overwrites an earlier one.
     */
    private RuntimeException commandError;
    private ScheduleHandshake.LockDetailsListener listener;
    private byte[] roomInfo;
    private byte[] lockNonce;
    private boolean verified = false;
    private boolean detailsReceived = false;

    /**
     * Throws OperationException when the phone's automatic time is off.
     */
    public KeySetupCommand(Context context, EcKeyBundle ecKeyBundle, RoomInfoPacket roomInfoPacket,
                           ScheduleHandshake.LockDetailsListener lockDetailsListener) {
        // The automatic-time check runs after super, as Java requires, and stops construction
        // before anything is sent.
        super(ecKeyBundle);
        if (!new NetworkTimeProvider(context).isAutoTimeEnabled()) {
            throw new OperationException();
        }
        this.roomInfo = roomInfoPacket.toBytes();
        this.listener = lockDetailsListener;
    }

    // Returns the next write unchanged; used to chain the writes one after another.
    static Observable passThrough(Observable observable, byte[] response) {
        return observable;
    }

    @Override
    public void onMessage(int msgType, byte[] data) {
        try {
            // checkStatusReply returns null on success and the failure otherwise; after a failed
            // status, verified stays false and isFinished never becomes true.
            if (msgType == 63) {
                RuntimeException failure = checkStatusReply(data);
                if (failure == null) {
                    this.verified = true;
                } else {
                    this.commandError = failure;
                }
            } else if (msgType == 66) {
                // The first two bytes stay in plain form, ahead of the decrypted remainder.
                this.lockNonce = HexUtil.concat(Arrays.copyOfRange(data, 0, 2), EcKeyBundle.decryptAes(this.encKey, this.macKey, Arrays.copyOfRange(data, 2, data.length)));
            } else if (msgType == 67) {
                // Uses lockNonce from the 66 reply, which is requested first. Here the two plain
                // bytes go after the decrypted part, the reverse of the 66 layout.
                byte[] decryptAes = EcKeyBundle.decryptAes(this.encKey, this.macKey, Arrays.copyOfRange(data, 2, data.length));
                this.listener.onLockDetails(LockProperties.Companion.fromBytes(this.lockNonce, HexUtil.concat(decryptAes, Arrays.copyOfRange(data, 0, 2))));
                this.detailsReceived = true;
            }
        } catch (Exception e) {
            this.commandError = new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void onHandshakeKeys(RxBleConnection rxBleConnection, SignedKeyRecord signedKeyRecord, byte[] encKey, byte[] macKey) {
        // Each request is its message type and two zero bytes, padded below with the first 13
        // bytes of a key derived from that request, which fills a 16-byte block.
        byte[] request66 = new byte[]{66, 0, 0};
        byte[] request67 = new byte[]{67, 0, 0};
        // The key covers the seed followed by the room info, the reverse of AuthCommand's
        // passcode-then-seed order.
        byte[] deriveKey = EcKeyBundle.deriveKey(HexUtil.concat(this.deviceInfo.getSeed(), this.roomInfo), encKey, macKey);
        // The type-48 body is the byte 2 followed by 16 encrypted bytes, 17 bytes in all.
        WritePayload writePayload = new WritePayload(48, HexUtil.concat(new byte[]{2}, Arrays.copyOfRange(encryptPayload(deriveKey), 0, 16)));
        WritePayload writePayload2 = new WritePayload(49, Arrays.copyOfRange(encryptPayload(this.deviceInfo.getSeed()), 0, 16));
        WritePayload writePayload3 = new WritePayload(53, Arrays.copyOfRange(encryptPayload(this.roomInfo), 0, 16));
        WritePayload writePayload4 = new WritePayload(64, Arrays.copyOfRange(encryptPayload(HexUtil.concat(request66, Arrays.copyOfRange(EcKeyBundle.deriveKey(request66, encKey, macKey), 0, 13))), 0, 16));
        WritePayload writePayload5 = new WritePayload(64, Arrays.copyOfRange(encryptPayload(HexUtil.concat(request67, Arrays.copyOfRange(EcKeyBundle.deriveKey(request67, encKey, macKey), 0, 13))), 0, 16));
        // Each of the first four writes emits delayMs after it completes, so the next write starts
        // that much later; the last write has no delay because nothing follows it.
        Observable<byte[]> delay = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload.toBytes()).delay(this.delayMs, TimeUnit.MILLISECONDS);
        Observable<byte[]> delay2 = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload2.toBytes()).delay(this.delayMs, TimeUnit.MILLISECONDS);
        Observable<byte[]> delay3 = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload3.toBytes()).delay(this.delayMs, TimeUnit.MILLISECONDS);
        Observable<byte[]> delay4 = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload4.toBytes()).delay(this.delayMs, TimeUnit.MILLISECONDS);
        Observable<byte[]> write5 = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload5.toBytes());
        // Writes go strictly in order: 48, 49, 53, 64 (request 66), 64 (request 67). A failed
        // write is kept in commandError.
        delay.flatMap(bytes -> delay2.flatMap(bytes2 -> delay3.flatMap(bytes3 -> delay4.flatMap(new KeySetupNextWrite(write5)))))
                .subscribe(bytes -> {}, throwable -> this.commandError = new RuntimeException(((Throwable) throwable).getMessage()));
    }

    @Override
    public void onError(Exception exc) {
        // The given exception is discarded and a fresh OtaException is stored instead.
        this.commandError = new OtaException();
    }

    @Override
    public boolean isFinished() {
        return super.isFinished() && this.verified && this.detailsReceived;
    }

    @Override
    public Callable<LockOperation> createOperationCallable() {
        if (this.commandError != null) {
            // A stored failure is thrown here in place of building an operation.
            throw this.commandError;
        }
        return super.createOperationCallable();
    }
}
