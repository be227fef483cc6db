/*
 * Keeps the room-setup state for one lock and drives the Bluetooth work behind the setup screen.
 * Spinner and text input update a SetupState. Whenever that state is complete, a RoomInfoPacket is
 * built and its bytes handed to the view to stage. submitRoomInfo sends the same packet through
 * the app's BLE connector and opens lock details on success; operation and connection failures go
 * through handleError. While a view is attached, the presenter is registered as a connector
 * callback, and its onComplete is forwarded to the view.
 */
package com.eltetia.android.ota_client.lock_setup;

import android.content.Context;

import ble.devices.HasMacAddress;
import app.ble.core.LockOperation;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.eltetia.android.ota_client.DoorTypeCatalog;
import com.eltetia.android.ota_client.ErrorDialog;
import com.eltetia.android.ota_client.LicenseKey;
import com.eltetia.android.ota_client.Lock;
import com.eltetia.android.ota_client.LockConnector;
import com.eltetia.android.ota_client.OtaApp;
import com.eltetia.android.ota_client.clock.Callback;
import com.eltetia.android.ota_client.firmware_update.ScheduleHandshake;
import com.eltetia.android.ota_client.lock_details.LockProperties;
import com.eltetia.secure.otaclient.R;

import rx.functions.Action1;

public class LockSetupPresenter extends MvpBasePresenter<LockSetupView> implements LockOperation.Listener, LockConnector.ConnectionListener, ScheduleHandshake.LockDetailsListener, Callback {

    private static final String TAG = (new Object() { }).getClass().getEnclosingClass().getCanonicalName();

    private Context context;
    private Lock lock;
    private SetupState state;
    /**
     * Filled by onLockDetails and passed to the details screen after a successful write; it stays
     * null if no details have arrived.
     */
    private LockProperties lockDetails;
    private LicenseKey config;

    /**
     * The license's chain and hotel ids seed every state and become the first two packet bytes.
     */
    public LockSetupPresenter(Context context, Lock lock, LicenseKey config) {
        this.context = context;
        this.lock = lock;
        this.config = config;
        this.state = new SetupState(config.getChain(), config.getHotelId());
    }

    /**
     * Four or more digits take the thousands as the floor, fewer take the hundreds: 1203 gives 1,
     * 305 gives 3, 42 gives 0.
     */
    private int floorFromDoorNumber(int number) {
        return number > 999 ? number / 1000 : number / 100;
    }

    /**
     * Only the first error is handled. Once the step is HAS_ERROR, later failures return early
     * until reset builds a new state. The dialog's callback closes the screen if a view is still
     * attached.
     */
    private void handleError(Throwable throwable) {
        if (state.step == SetupStep.HAS_ERROR) {
            return;
        }
        state.step = SetupStep.HAS_ERROR;
        String message = context.getString(R.string.error_could_not_finish_operation);
        new ErrorDialog(TAG, context, () -> {
            if (isViewAttached()) {
                getView().closeScreen();
            }
        });
        if (isViewAttached()) {
            getView().showState(state);
            getView().onError(message);
        }
    }

    void selectDoorType(String doorType) {
        // A string missing from the catalog gives -1. Any index above 0 sets floor to 0 and limits
        // the door number to 1–256 in validateDoorNumber.
        state.doorTypeIndex = DoorTypeCatalog.getDoorTypes(context).indexOf(doorType);
        if (state.doorTypeIndex > 0) {
            state.floor = 0;
        }

        // An entered number is checked again because the allowed range depends on the door type.
        if (state.doorNumber > -1) {
            validateDoorNumber();
        }

        sendRoomInfo();
        if (isViewAttached()) {
            getView().showState(state);
        }
    }

    private boolean validateDoorNumber() {
        // For index 0, any number passes. Example: type 2 with door 300 sets the flag, isComplete
        // turns false and no packet is staged.
        if (state.doorTypeIndex > 0 && (state.doorNumber > 256 || state.doorNumber < 1)) {
            state.doorNumberInvalid = true;
            if (isViewAttached()) {
                getView().showState(state);
                getView().showDoorNumberError(context.getString(R.string.door_number_validation_error_within_range));
            }
            return false;
        } else {
            if (isViewAttached()) {
                state.doorNumberInvalid = false;
                getView().showState(state);
                getView().showDoorNumberError(null);
            }
            return true;
        }
    }

    private void connectLock() {
        // The presenter is passed for both listener arguments; its onLockSuccess returns the step
        // to INSERT_ROOM_TYPE.
        OtaApp.getBleConnector(context).readKeyData(lock, this, this);
    }

    /**
     * Partial input never replaces the staged bytes. Each later edit to a complete state restages
     * the whole packet.
     */
    private void sendRoomInfo() {
        if (!state.isComplete()) {
            return;
        }
        RoomInfoPacket packet = RoomInfoPacket.fromState(state);
        if (isViewAttached()) {
            getView().storeKeyBytes(packet.toBytes());
        }
    }

    Action1<String> floorNumberListener() {
        return value -> {
            state.floor = Integer.valueOf(value);
            sendRoomInfo();
        };
    }

    Action1<String> doorNumberListener() {
        return value -> {
            int newDoorNumber = Integer.valueOf(value);
            state.doorNumber = newDoorNumber;
            validateDoorNumber();
            // With door type index 0 and numbers below 32717, the floor follows the door number
            // and overwrites a typed floor, so typing 1203 sets floor 1. Other types keep the
            // hand-typed floor or the 0 from selectDoorType.
            if (newDoorNumber < 32717 && state.doorTypeIndex == 0) {
                int floor = floorFromDoorNumber(newDoorNumber);

                if (floor != state.floor) {
                    state.floor = floor;
                }
            }
            sendRoomInfo();
            if (isViewAttached()) {
                getView().showState(state);

            }
        };
    }

    Action1<String> buildingNumberListener() {
        return value -> {
            state.building = Integer.valueOf(value);
            sendRoomInfo();
        };
    }

    /**
     * Forwarded from the connector callback registered in attachView; the view turns it into the
     * clock warning dialog.
     */
    @Override
    public void onComplete() {
        if (isViewAttached()) {
            getView().onComplete();
        }
    }

    @Override
    public void onError(Throwable throwable) {
        handleError(throwable);
    }

    @Override
    public void onConnectionError(Throwable throwable) {
        handleError(throwable);
    }

    @Override
    public void onLockSuccess(HasMacAddress device) {
        state.step = SetupStep.INSERT_ROOM_TYPE;
        if (isViewAttached()) {
            getView().showState(state);
        }
    }

    @Override
    public void onLockDetails(LockProperties lockDetails) {
        this.lockDetails = lockDetails;
    }

    @Override
    public void attachView(LockSetupView view) {
        super.attachView(view);
        // Registration follows the view's lifetime and pairs with removeCallback in detachView.
        OtaApp.getBleConnector(context).addCallback(this);
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        OtaApp.getBleConnector(context).removeCallback(this);
    }

    /**
     * Replacing the state also clears HAS_ERROR, so handleError works again. The view sees the
     * fresh state only when a later callback calls showState.
     */
    public void reset() {
        state = new SetupState(config.getChain(), config.getHotelId());
        connectLock();
    }

    void submitRoomInfo() {
        // The packet is built before the step changes and uses the same layout the view has
        // staged.
        RoomInfoPacket p = RoomInfoPacket.fromState(state);
        state.step = SetupStep.WRITING_DETAILS;
        if (isViewAttached()) {
            getView().showState(state);
        }
        // The anonymous listener handles only the write result, while the presenter fills the
        // other two listener arguments. lockDetails is whatever onLockDetails last delivered.
        OtaApp.getBleConnector(context).sendLockSetup(lock, p, new LockOperation.Listener() {
            @Override
            public void onLockSuccess(HasMacAddress device) {
                if (isViewAttached()) {
                    getView().openLockDetails(lock, lockDetails);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                handleError(throwable);
            }
        }, this, this);

    }

    /**
     * Called from the activity's onCreate after binding; without an attached view, nothing
     * happens.
     */
    void loadInitialState() {
        if (isViewAttached()) {
            getView().showState(state);
            getView().showDoorTypes(DoorTypeCatalog.getDoorTypes(context));
        }

    }

    enum SetupStep {
        WRITING_TIME, INSERT_ROOM_TYPE, WRITING_DETAILS, FINISHED, HAS_ERROR
    }

    /**
     * Mutable state shared by reference with the view through showState. A doorNumber or floor of
     * -1 means not entered yet.
     */
    static class SetupState {

        SetupStep step = SetupStep.INSERT_ROOM_TYPE;
        boolean doorNumberInvalid = false;
        int doorTypeIndex = 0;
        int doorNumber = -1;
        int floor = -1;
        int building = 1;
        int idHigh = -1;
        int idLow = -1;

        SetupState(int idHigh, int idLow) {
            this.idHigh = idHigh;
            this.idLow = idLow;
        }

        /**
         * Example: typing door 305 with type 0 sets floor 3, and building defaults to 1, so the
         * state is complete.
         */
        boolean isComplete() {
            return !doorNumberInvalid && doorNumber > -1 && floor > -1 && building > 0;
        }

    }

}
