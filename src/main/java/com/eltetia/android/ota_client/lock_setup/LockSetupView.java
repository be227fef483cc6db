/*
 * Declares the calls LockSetupPresenter makes on its screen: rendering state and door types,
 * staging packet bytes, reporting validation errors and failures, and moving on to lock details or
 * closing.
 */
package com.eltetia.android.ota_client.lock_setup;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.eltetia.android.ota_client.Lock;
import com.eltetia.android.ota_client.lock_details.LockProperties;

import java.util.List;

interface LockSetupView extends MvpView {

    void onComplete();

    void showState(LockSetupPresenter.SetupState state);

    void showDoorTypes(List<String> doorTypes);

    void storeKeyBytes(byte[] bytes);

    void openLockDetails(Lock lock, LockProperties lockDetails);

    void showDoorNumberError(String validationErrorString);

    void closeScreen();

    void onError(String string);


}
