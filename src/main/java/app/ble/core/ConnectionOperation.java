package app.ble.core;

import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;

/**
 * Defines the actual lock operation method
 */
public interface ConnectionOperation {
    Observable<byte[]> run(RxBleConnection connection, Observable<byte[]> keys);
}
