/*
 * Holds the callbacks the presenter uses to update the screen.
 */
package com.eltetia.android.ota_client.cardid_read;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface CardIdReadView extends MvpView {

    void showState(CardIdReadPresenter.State state);

    void showMessage(final int messageId);
}
