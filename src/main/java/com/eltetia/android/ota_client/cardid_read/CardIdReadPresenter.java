/*
 * Drives the card-writing flow as a state machine. Each setter stores one value and calls
 * advanceState, which moves to the first value still missing. Once all values are present, it
 * sends the access window to the lock over BLE. Results come back through the LockOperation
 * listener methods, and every state change is pushed to an attached view. Calling reset clears all
 * values and returns to scanning.
 */
package com.eltetia.android.ota_client.cardid_read;

import android.content.Context;

import ble.devices.HasMacAddress;
import app.ble.core.LockOperation;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.eltetia.android.ota_client.Lock;
import com.eltetia.android.ota_client.OtaApp;
import com.eltetia.secure.otaclient.R;

import java.util.Date;

public class CardIdReadPresenter extends MvpBasePresenter<CardIdReadView> implements LockOperation.Listener {

    /**
     * The order of SET_START, SET_END and SET_CARD_INDEX mirrors the checks in advanceState, and
     * WRITING is entered only after all three are set.
     */
    enum State {
        SCAN_CARD,
        SET_START,
        SET_END,
        SET_CARD_INDEX,
        WRITING,
        WRITE_SUCCESS,
        WRITE_FAILED
    }

    /**
     * Package-visible because the activity reads startDate to set the defaults of the end pickers.
     */
    Date startDate, endDate;
    private Context context;
    private Lock lock;
    private byte[] cardId;
    /**
     * -1 marks an index that has not been entered yet, and advanceState treats it as missing.
     */
    private int cardIndex = -1;

    private State state = State.SCAN_CARD;

    public CardIdReadPresenter(Context context, final Lock lock) {
        this.context = context;
        this.lock = lock;
    }

    /**
     * Updates are skipped while no view is attached, and only the state field keeps the progress.
     */
    private void notifyView() {
        if (getView() != null) {
            getView().showState(state);
        }
    }

    /**
     * Moves to the first missing value. Once everything is set it starts the write, and the result
     * later arrives through onLockSuccess or onError.
     */
    private void advanceState() {
        if (startDate == null) {
            state = State.SET_START;
        } else if (endDate == null) {
            state = State.SET_END;
        } else if (cardIndex == -1) {
            state = State.SET_CARD_INDEX;
        } else {
            writeCard();
            state = State.WRITING;
        }

        notifyView();
    }

    private void writeCard() {
        OtaApp.getBleConnector(context).sendAccessWindow(lock, cardId, startDate, endDate, cardIndex, this);
    }

    @Override
    public void onLockSuccess(final HasMacAddress device) {
        state = State.WRITE_SUCCESS;
        notifyView();
    }

    @Override
    public void onError(final Throwable throwable) {

        state = State.WRITE_FAILED;
        notifyView();
    }

    public void setEndDate(final Date date) {

        this.endDate = date;
        advanceState();
    }

    public void setStartDate(final Date date) {

        this.startDate = date;
        advanceState();
    }

    public void setCardId(final byte[] cardId) {

        // Only 7-byte IDs are accepted. Any other length shows a message and leaves the state
        // unchanged.
        if (cardId.length == 7) {
            this.cardId = cardId;
            advanceState();
        } else if (isViewAttached()) {
            getView().showMessage(R.string.incompatible_card);
        }
    }

    public void setCardIndex(final String cardIndex) {

        int index;
        try {
            // Non-digits are removed first, so "3a" gives 3 and "12" gives 12, which the range
            // check then rejects.
            index = Integer.valueOf(cardIndex.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            // empty or too long input counts as an invalid index
            index = -1;
        }

        // Only 1 to 6 is stored. Otherwise the old value stays, which is -1 on the first entry.
        if (index > 0 && index <= 6) {
            this.cardIndex = index;
        }

        advanceState();
    }

    public void reset() {

        cardId = null;
        startDate = null;
        endDate = null;
        cardIndex = -1;

        state = State.SCAN_CARD;
        notifyView();
    }
}
