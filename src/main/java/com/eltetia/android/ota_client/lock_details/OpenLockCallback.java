/*
 * Handles the result of writing the edited config to the lock by reaching directly into
 * LockDetailsPresenter's fields and view.
 */
package com.eltetia.android.ota_client.lock_details;

import app.ble.core.LockOperation;
import ble.devices.HasMacAddress;

import java.util.Date;

class OpenLockCallback implements LockOperation.Listener {

    final LockDetailsPresenter presenter;

    OpenLockCallback(LockDetailsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onLockSuccess(HasMacAddress device) {
        // The written config becomes the baseline, and startTime restarts the 11-second wait
        // before the next scheduled write.
        presenter.originalConfig = presenter.currentConfig;
        presenter.operationState.startTime = new Date().getTime();
        if (presenter.isViewAttached()) {
            presenter.viewState.setSaving(false);
            presenter.viewState.setEditing(false);
            presenter.getView().showViewState(presenter.viewState);
            presenter.getView().showLockConfig(presenter.lock, presenter.currentConfig);
        }
    }

    @Override
    public void onError(Throwable t) {
        if (presenter.isViewAttached()) {
            if (!presenter.viewState.hasError()) {
                // If a message already exists, saving and editing are left as they were. The view
                // is still reset to the baseline config below.
                presenter.getView().showViewState(presenter.buildErrorState(t)
                                                           .setSaving(false).setEditing(false));
            }
            presenter.getView().showLockConfig(presenter.lock, presenter.originalConfig);
        }
    }
}
