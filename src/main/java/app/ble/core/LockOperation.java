/*
 * Base for the step logic of a lock exchange. LockController folds each notification into the next
 * state through withResponse, runs that state's createOperationCallable, and treats a state as
 * done when isFinished is true. Listeners added here are notified of the success or error of the
 * operation originally passed to the controller.
 */
package app.ble.core;

import ble.devices.HasMacAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public abstract class LockOperation {

    private List<Listener> listeners = new ArrayList<>();

    public abstract Callable<LockOperation> createOperationCallable();

    public abstract LockOperation withResponse(byte[] response);

    public void addListener(Listener listener) {
        if(!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public abstract boolean isFinished();

    public List<Listener> getListeners() {
        return listeners;
    }


    /**
     * LockController passes this UUID to setupNotification, and subclasses may override it.
     */
    public UUID getServiceUuid() {
        return BleUuids.serviceUuid;
    }

    public interface Listener {
        void onLockSuccess(HasMacAddress lockWrapper);
        void onError(Throwable throwable);
    }
}
