/*
 * LockController calls runWithKey instead of run for operations that implement this, passing the
 * lock's raw scan record, or null when the lock is absent from its scanned map.
 */
package app.ble.core;

import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;

/**
 * An operation with an encoding key
 */
public interface KeyedConnectionOperation extends ConnectionOperation {
    Observable<byte[]> runWithKey(RxBleConnection connection,
                                  Observable<byte[]> readCharacteristicObservable,
                                  byte[] packet);
}
