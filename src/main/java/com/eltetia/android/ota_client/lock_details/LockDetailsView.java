/*
 * Callbacks the lock details presenter uses to drive its screen, covering lock info, config,
 * errors, per-field messages, and view and operation state.
 */
package com.eltetia.android.ota_client.lock_details;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.eltetia.android.ota_client.Lock;

public interface LockDetailsView extends MvpView {

    void resetEditState();

    void showLock(Lock lock);

    /**
     * LockDetailsPresenter.showLockSettings passes the latest log entry as the int argument.
     */
    void showRoomSetting(Lock lock, int openPulse);

    void showAccessHours(Lock lock, int openTime, int closePulse, int buildingId, int extraTime);

    void showLockConfig(Lock lock, LockProperties originalConfig);

    void showError(Lock lock, Throwable t);

    void showFieldMessage(LockDetailsPresenter.FieldError fieldError, String message);

    void showViewState(LockDetailsPresenter.ViewState viewState);

    void showOperationState(LockDetailsPresenter.OperationState operationState);

    void hideDialog();

    void setFloorNumber(int floorNumber);

    void showLockDetails(Lock lock);
}
