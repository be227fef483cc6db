/*
 * Keeps two flags, commandError and verified, that the async callbacks set and the later calls
 * read. onHandshakeKeys starts a NetworkTimeProvider request. When it emits, writeTime builds both
 * blocks and writes them one after the other. A type-63 reply then sets verified or records a
 * failure. Any failure from the time source, a write, the reply or onError goes into commandError,
 * and createOperationCallable throws it. isFinished stays false until the base handshake is done
 * and the reply has verified.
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
import com.polidea.rxandroidble.RxBleConnection;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * Sets the lock's clock after the base handshake: a type-48 key block and the type-52 time block.
 * The time comes from NetworkTimeProvider. It finishes when the reply of type 63 verifies.
 */
public class TimeSyncCommand extends BaseLockHandshake {
    private static final UUID characteristicUuid = BleUuids.characteristicUuid;
    /**
     * Holds the most recent failure from any callback; each new failure overwrites the previous
     * one.
     */
    private RuntimeException commandError;
    private NetworkTimeProvider timeProvider;
    /**
     * Set to true only by a type-63 reply that checkStatusReply accepts; nothing resets it.
     */
    private boolean verified = false;

    /**
     * Throws OperationException when the phone's automatic time is off, as its clock can't be
     * trusted then.
     */
    public TimeSyncCommand(Context context, EcKeyBundle ecKeyBundle) {
        super(ecKeyBundle);
        this.timeProvider = new NetworkTimeProvider(context);
        if (!this.timeProvider.isAutoTimeEnabled()) {
            throw new OperationException();
        }
    }

    // Returns the next write unchanged; used to chain the writes one after another.
    static Observable passThrough(Observable observable, byte[] response) {
        return observable;
    }

    @Override
    public void onMessage(int msgType, byte[] data) {
        // Other message types are ignored here, so they neither set verified nor record an error.
        if (msgType == 63) {
            RuntimeException failure = checkStatusReply(data);
            if (failure == null) {
                this.verified = true;
            } else {
                // A rejected reply leaves verified false, so isFinished keeps returning false.
                this.commandError = failure;
            }
        }
    }

    @Override
    public void onHandshakeKeys(RxBleConnection rxBleConnection, SignedKeyRecord signedKeyRecord, byte[] encKey, byte[] macKey) {
        // The writes start only when the time arrives; a time failure keeps only the message text
        // of the throwable.
        this.timeProvider.getTime().subscribe(date -> writeTime(rxBleConnection, date, encKey, macKey),
                throwable -> this.commandError = new RuntimeException(throwable.getMessage()));
    }

    /**
     * Seconds minus 1410000000 as 4 big-endian bytes, then 12 zeros, as ScheduleHandshake sends it.
     */
    private void writeTime(RxBleConnection rxBleConnection, Date date, byte[] encKey, byte[] macKey) {
        // Worked example: a date of 1,420,000,000 seconds gives 10,000,000, which is 0x00989680,
        // so the bytes are 00 98 96 80. Seconds are cast to int before the subtraction, so this
        // holds for epoch seconds below 2^31.
        byte[] array = ByteBuffer.allocate(4).putInt(((int) (date.getTime() / 1000)) - 1410000000).array();
        byte[] concat = HexUtil.concat(array, new byte[12]);
        // The key block is derived from this same 16-byte time block and both session keys, so it
        // depends on the exact time being sent.
        byte[] deriveKey = EcKeyBundle.deriveKey(concat, encKey, macKey);
        // A leading byte 1 comes first, then only the first 16 bytes of the encrypted derived key.
        WritePayload writePayload = new WritePayload(48, HexUtil.concat(new byte[]{1}, Arrays.copyOfRange(encryptPayload(deriveKey), 0, 16)));
        WritePayload writePayload2 = new WritePayload(52, Arrays.copyOfRange(encryptPayload(concat), 0, 16));
        // delayMs, from the base class, holds back the 48 write's emission, so the 52 write starts
        // that much later.
        Observable<byte[]> delay = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload.toBytes()).delay(this.delayMs, TimeUnit.MILLISECONDS);
        // This write is not subscribed here; it runs only once flatMap maps the first write's
        // result to it.
        Observable<byte[]> write2 = rxBleConnection.writeCharacteristic(characteristicUuid, writePayload2.toBytes());
        // Writes go 48, 52; a failed write is kept in commandError.
        delay.flatMap(new TimeSyncNextWrite(write2)).subscribe(bytes -> {}, throwable -> this.commandError = new RuntimeException(((Throwable) throwable).getMessage()));
    }

    @Override
    public void onError(Exception exc) {
        // Whatever exc is, the stored error becomes a new OtaException that carries none of exc's
        // details.
        this.commandError = new OtaException();
    }

    @Override
    public boolean isFinished() {
        return super.isFinished() && this.verified;
    }

    @Override
    public Callable<LockOperation> createOperationCallable() {
        // Checked before the base callable is built, so a recorded failure reaches the caller as a
        // thrown exception instead of an operation.
        if (this.commandError != null) {
            throw this.commandError;
        }
        return super.createOperationCallable();
    }
}
