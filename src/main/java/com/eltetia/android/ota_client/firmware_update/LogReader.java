/*
 * Requests one page of log entries once the handshake keys exist, and counts type-68 replies until
 * the page is complete. The constructor fixes the page bounds, onHandshakeKeys sends one request
 * per index, and onMessage decrypts each reply and hands it to the listener on the main thread.
 * Failures are stored and rethrown by createOperationCallable, as in the other commands.
 */
package com.eltetia.android.ota_client.firmware_update;

import app.ble.core.BleUuids;
import app.ble.core.EcKeyBundle;
import app.ble.core.LockOperation;
import app.ble.core.SignedKeyRecord;
import app.ble.core.WritePayload;
import ble.hex.HexUtil;

import com.eltetia.android.ota_client.error.OtaException;
import com.polidea.rxandroidble.RxBleConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Reads a page of the lock's access log after the base handshake: for each entry before
 * latestEntry, newest first, a type-64 request {0x44, index} as ScheduleHandshake asks for its
 * blocks. Each type-68 reply carries the index in plain text and the 16-byte entry encrypted,
 * which LogEntry.parse reads. Entries and progress reach the listener on the main thread.
 */
public class LogReader extends BaseLockHandshake {
    private static final UUID characteristicUuid = BleUuids.characteristicUuid;
    private RuntimeException commandError;
    private LogListener listener;
    private int firstIndex;
    private int requested;
    private int received = 0;

    public LogReader(EcKeyBundle ecKeyBundle, int latestEntry, int pageSize, LogListener logListener) {
        super(ecKeyBundle);
        this.listener = logListener;
        // The page ends just before latestEntry: latestEntry 30 with pageSize 10 gives firstIndex
        // 20 and requested 10; latestEntry 5 gives firstIndex 0 and requested 5; latestEntry 0
        // gives requested 0.
        this.firstIndex = Math.max(0, latestEntry - pageSize);
        this.requested = latestEntry - this.firstIndex;
    }

    @Override
    public void onMessage(int msgType, byte[] data) {
        if (msgType != 68) {
            return;
        }
        try {
            // Only the bytes after the two plain index bytes are decrypted and passed on; the
            // index itself is not compared with anything.
            byte[] entry = EcKeyBundle.decryptAes(this.encKey, this.macKey, Arrays.copyOfRange(data, 2, data.length));
            this.received++;
            // The page counts as complete on the requested-th type-68 reply, whichever index that
            // reply carries.
            boolean last = this.received == this.requested;
            AndroidSchedulers.mainThread().createWorker().schedule(() -> {
                this.listener.onEntry(entry);
                if (last) {
                    // Progress reports firstIndex, the value to pass as latestEntry when asking
                    // for the page before this one.
                    this.listener.onProgress(this.firstIndex);
                }
            });
        } catch (Exception e) {
            this.commandError = new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void onHandshakeKeys(RxBleConnection rxBleConnection, SignedKeyRecord signedKeyRecord, byte[] encKey, byte[] macKey) {
        List<Observable<byte[]>> writes = new ArrayList<>();
        // Indexes run downward, 29 to 20 for the page above, so the newest entry is requested
        // first.
        for (int index = this.firstIndex + this.requested - 1; index >= this.firstIndex; index--) {
            // Type 68, then the index as two big-endian bytes: index 300 gives {68, 1, 44}, and an
            // index above 65535 loses its high bits.
            byte[] request = new byte[]{68, (byte) (index >> 8), (byte) index};
            // 3 request bytes plus 13 derived-key bytes make one 16-byte block before encryption.
            byte[] block = HexUtil.concat(request, Arrays.copyOfRange(EcKeyBundle.deriveKey(request, encKey, macKey), 0, 13));
            WritePayload writePayload = new WritePayload(64, Arrays.copyOfRange(encryptPayload(block), 0, 16));
            writes.add(rxBleConnection.writeCharacteristic(characteristicUuid, writePayload.toBytes()).delay(this.delayMs, TimeUnit.MILLISECONDS));
        }
        // One request after another; a failed write is kept in commandError.
        Observable.concat(writes).subscribe(bytes -> {}, throwable -> this.commandError = new RuntimeException(throwable.getMessage()));
        if (this.requested <= 0) {
            // nothing left to read: no entry will report progress
            AndroidSchedulers.mainThread().createWorker().schedule(() -> this.listener.onProgress(this.firstIndex));
        }
    }

    @Override
    public void onError(Exception exc) {
        this.commandError = new OtaException();
    }

    @Override
    public boolean isFinished() {
        // When requested is 0 or less, this holds as soon as the base handshake is finished.
        return super.isFinished() && this.received >= this.requested;
    }

    @Override
    public Callable<LockOperation> createOperationCallable() {
        if (this.commandError != null) {
            throw this.commandError;
        }
        return super.createOperationCallable();
    }

    public interface LogListener {
        void onEntry(byte[] entry);

        void onProgress(int latestEntry);
    }
}
