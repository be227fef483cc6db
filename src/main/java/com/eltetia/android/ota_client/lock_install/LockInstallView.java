/*
 * Contract through which the install presenter pushes status updates and closes the screen with a
 * toast or result.
 */
package com.eltetia.android.ota_client.lock_install;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface LockInstallView extends MvpView {

    void showStatus(LockInstallPresenter.InstallStatus newStatus);

    void showErrorAndFinish(String errorString);

    void finishWithResult(boolean ok);
}
