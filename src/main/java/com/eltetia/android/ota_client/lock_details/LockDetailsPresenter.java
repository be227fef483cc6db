/*
 * Loads a lock's configuration over the BLE connector, or takes one passed in, lets the screen
 * edit a working copy, and writes that copy back to the lock. Widgets receive Action1 lambdas from
 * the factory methods, and each builds a new config with a with* call and hands it to
 * updateConfig. updateConfig recomputes saveEnabled and may suggest a floor number.
 * scheduleOpenLock waits until 11 seconds have passed since the lock was opened or last written,
 * then sends currentConfig with an OpenLockCallback that makes it the baseline on success. Load,
 * write and connector errors all go through buildErrorState, and each caller skips it once a
 * message exists.
 */
package com.eltetia.android.ota_client.lock_details;

import android.app.Activity;
import android.content.Context;

import app.ble.core.LockOperation;
import ble.devices.HasMacAddress;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.eltetia.android.ota_client.DoorTypeCatalog;
import com.eltetia.android.ota_client.ErrorDialog;
import com.eltetia.android.ota_client.Lock;
import com.eltetia.android.ota_client.LockConnector;
import com.eltetia.android.ota_client.OtaApp;
import com.eltetia.android.ota_client.clock.Callback;
import com.eltetia.android.ota_client.error.LockResponseException;
import com.eltetia.android.ota_client.error.OtaException;
import com.eltetia.secure.otaclient.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.functions.Action1;

/**
 * Presenter for the lock details screen. originalConfig is the last config read from or written to
 * the lock, and currentConfig holds the edits; viewState.saveEnabled tracks whether they differ.
 */
public class LockDetailsPresenter extends MvpBasePresenter<LockDetailsView> implements
        LockConnector.ConnectionListener, Callback {

    /**
     * Passed as the first argument to every ErrorDialog this presenter creates.
     */
    private static final String TAG = "com.eltetia.android.ota_client.lock_details.r0";
    Lock lock;

    /**
     * Null after the two-argument constructor until the setup-code callback in loadLockConfig
     * fills it. OpenLockCallback replaces it with currentConfig after a successful write.
     */
    LockProperties originalConfig;
    /**
     * Replaced by updateConfig with the result of a with* call. The action lambdas use it without
     * a null check (except the power action), so they must not fire before a config exists.
     */
    LockProperties currentConfig;
    OperationState operationState = new OperationState();
    /**
     * One shared instance that buildErrorState, scheduleOpenLock and OpenLockCallback change in
     * place before handing it to the view.
     */
    ViewState viewState = new ViewState();

    private Context context;

    /**
     * Serves both as the key for field messages and as the selector in createBooleanAction and
     * createAccessibleHoursAction. VIN_CARD, REVERSE_MOTOR and DEADBOLT_OVERRIDE have no message
     * resource.
     */
    enum FieldError {
        DOOR_NUMBER, FLOOR_NUMBER, BUILDING_NUMBER, HOTEL_NUMBER, OPEN_TIMES, NFC_POLL, VIRTUAL_ROOMS,
        DOOR_NUMBER_CANNOT_BE_EMPTY,
        DOOR_NUMBER_WITHIN_RANGE,
        DOOR_NUMBER_INVALID,
        EXTRA_TIME, VIN_CARD, REVERSE_MOTOR, DEADBOLT_OVERRIDE, ACCESSIBLE_HOURS_START, ACCESSIBLE_HOURS_END
    }

    LockDetailsPresenter(Activity context, Lock lock) {
        this.context = context;
        this.lock = lock;
    }

    LockDetailsPresenter(Activity context, Lock lock, LockProperties config) {
        this.context = context;
        this.lock = lock;
        originalConfig = config;
        currentConfig = config;
    }

    /**
     * Setting startTime here makes a write scheduled within 11 s of opening wait out the rest of
     * that window. The view gets the baseline config, not any edits.
     */
    private void markOpened() {
        operationState.opened = true;
        operationState.startTime = new Date().getTime();
        if (isViewAttached()) {
            getView().showOperationState(operationState);
            getView().showLockConfig(lock, originalConfig);
        }
    }

    /**
     * Any value without a case gets -1, and getString(-1) would throw Resources.NotFoundException,
     * so only fields that have a case may be reported invalid.
     */
    private int getValidationErrorRes(FieldError fieldError) {
        switch (fieldError) {
            case DOOR_NUMBER:
                return R.string.door_number_validation_error;
            case FLOOR_NUMBER:
                return R.string.floor_number_validation_error;
            case DOOR_NUMBER_CANNOT_BE_EMPTY:
                return R.string.door_number_validation_error_cannot_be_empty;
            case DOOR_NUMBER_INVALID:
                return R.string.door_number_validation_error_invalid;
            case DOOR_NUMBER_WITHIN_RANGE:
                return R.string.door_number_validation_error_within_range;
            case BUILDING_NUMBER:
                return R.string.building_number_validation_error;
            case HOTEL_NUMBER:
                return R.string.hotel_number_validation_error;
            case NFC_POLL:
                return R.string.nfc_poll_validation_error;
            case VIRTUAL_ROOMS:
                return R.string.virtual_rooms_validation_errors;
            case OPEN_TIMES:
                return R.string.open_times_validation_errors;
            case EXTRA_TIME:
                return R.string.extra_time_validation_error;
            case ACCESSIBLE_HOURS_START:
            case ACCESSIBLE_HOURS_END:
                return R.string.accessible_hours_validation_error;
            default:
                return -1;
        }
    }

    private void updateConfig(LockProperties config) {
        currentConfig = config;
        viewState.saveEnabled = !currentConfig.equals(originalConfig);
        if (isViewAttached()) {
            getView().showViewState(viewState);
            // a changed room number suggests the floor it belongs to
            if (viewState.enabled && currentConfig.getRoomNumber() != originalConfig.getRoomNumber() && currentConfig
                    .getRoomNumber() < 32717) {
                // For example, room 1205 gives floor 1 and room 305 gives floor 3. The view is
                // told only when this differs from the floor already in the config.
                int floorNumber = extractFloorNumber(currentConfig.getRoomNumber());
                if (floorNumber != currentConfig.getFloorNumber()) {
                    getView().setFloorNumber(floorNumber);
                }
            }
        }
    }

    /**
     * Numbers above 999 keep the thousands and smaller ones keep the hundreds: 1205 gives 1, 305
     * gives 3, and 42 gives 0.
     */
    private int extractFloorNumber(int roomNumber) {
        return (roomNumber > 999) ? roomNumber / 1000 : roomNumber / 100;
    }

    /**
     * Fills the shared viewState from the failure and returns it. Whether a dialog or a message
     * existed is read before the update, so an ErrorDialog opens only for the first error that
     * asks for one.
     */
    ViewState buildErrorState(Throwable t) {
        ViewState viewState = this.viewState;
        boolean hasErrorDialog = viewState.dialogShown;
        boolean hasMessage = viewState.hasError();
        // A timeout, or any failure other than a lock response, sets dialogShown; a
        // LockResponseException only shows the message.
        if (t instanceof TimeoutException) {
            this.viewState.setErrorMessage(context.getString(R.string.time_out_error));
            this.viewState.setDialogShown(true);
        } else if (t instanceof LockResponseException) {
            // response code 2 means the deadbolt kept the lock from opening
            if (((LockResponseException) t).getCode() == 2) {
                this.viewState.setErrorMessage(context.getString(R.string.lock_open_failed_deadbolt));
            } else {
                this.viewState.setErrorMessage(context.getString(R.string.lock_open_failed));
            }
            this.viewState.setDialogShown(false);
        } else {
            int errorRes = t instanceof OtaException ? R.string.handshake_failed :
                    R.string.error_could_not_finish_operation;
            this.viewState.setErrorMessage(context.getString(errorRes));
            this.viewState.setDialogShown(true);
        }
        if (this.viewState.dialogShown && !hasErrorDialog && !hasMessage) {
            new ErrorDialog(TAG, context, () -> {
                if (isViewAttached()) {
                    getView().hideDialog();
                }
            });
        }
        return this.viewState;
    }

    /**
     * The timer's tick value is ignored. currentConfig is read when the timer fires, so edits made
     * during the delay are sent as well.
     */
    private Action1<Long> createOpenLockAction() {
        return v -> OtaApp.getBleConnector(context).sendLockDetails(lock, currentConfig, new OpenLockCallback(LockDetailsPresenter.this), this);
    }

    Action1<Integer> createAccessibleHoursAction(FieldError field) {
        return value -> {
            if (field == FieldError.ACCESSIBLE_HOURS_START) {
                updateConfig(currentConfig.withAccessibleHoursStart(value));
            } else if (field == FieldError.ACCESSIBLE_HOURS_END) {
                updateConfig(currentConfig.withAccessibleHoursEnd(value));
            }
        };
    }

    @Override
    public void onComplete() {
        if (isViewAttached()) {
            getView().resetEditState();
        }
    }

    /**
     * Integer.valueOf throws NumberFormatException for empty or non-numeric text, from inside the
     * action.
     */
    Action1<String> setDoorNumber() {
        return v -> updateConfig(currentConfig.withRoomNumber(Integer.valueOf(v)));
    }

    /**
     * Acts only when the door type really changes, and then re-validates the number because the
     * rule depends on the type. A null config is ignored.
     */
    void setDoorNumber(int doorType, String doorNumber) {
        if (currentConfig != null && currentConfig.getDoorType() != doorType) {
            updateConfig(currentConfig.withDoorType(doorType));
            validateDoorNumber(doorNumber);
        }
    }

    public void showFieldError(FieldError fieldError, boolean valid) {
        if (isViewAttached()) {
            String message = (!valid) ? context.getString(getValidationErrorRes(fieldError)) :
                    null;
            getView().showFieldMessage(fieldError, message);
        }
    }

    @Override
    public void attachView(LockDetailsView view) {
        super.attachView(view);
        // Registers the presenter with the connector while a view is attached; detachView removes
        // it.
        OtaApp.getBleConnector(context).addCallback(this);
        if (isViewAttached()) {
            getView().showOperationState(operationState);
        }
    }

    /**
     * For example, 0 and 24 pass, while -1 and 25 show the message and return false.
     */
    public boolean isValidHour(int value, FieldError fieldError) {
        // The range 0..24 is inclusive. An invalid value shows the message, a valid one clears it.
        boolean valid = (value >= 0 && value <= 24);
        showFieldError(fieldError, valid);
        return valid;
    }

    /**
     * Only VIN_CARD, REVERSE_MOTOR and DEADBOLT_OVERRIDE change the config; every other key is a
     * no-op.
     */
    Action1<Boolean> createBooleanAction(FieldError field) {
        return value -> {
            switch (field) {
                case VIN_CARD:
                    updateConfig(currentConfig.withVinCardDisabled(value));
                    break;
                case REVERSE_MOTOR:
                    updateConfig(currentConfig.withReverseMotor(value));
                    break;
                case DEADBOLT_OVERRIDE:
                    updateConfig(currentConfig.withDeadboltOverride(value));
                    break;
                case VIRTUAL_ROOMS:
                case DOOR_NUMBER:
                case DOOR_NUMBER_CANNOT_BE_EMPTY:
                case DOOR_NUMBER_INVALID:
                case DOOR_NUMBER_WITHIN_RANGE:
                case FLOOR_NUMBER:
                case NFC_POLL:
                case EXTRA_TIME:
                case OPEN_TIMES:
                case BUILDING_NUMBER:
                case HOTEL_NUMBER:
                case ACCESSIBLE_HOURS_START:
                case ACCESSIBLE_HOURS_END:
                default:
                    break;
            }
        };
    }

    public void setReadOnly(boolean readOnly) {
        // Changes only the flag that gates the floor suggestion and is sent with the next
        // showViewState. Nothing is pushed to the view here, and resetState sets the flag back to
        // true.
        viewState.enabled = !readOnly;
    }

    @Override
    public void onConnectionError(Throwable t) {
        // Once a message is set, later connection errors are dropped until resetState replaces the
        // view state.
        if (!viewState.hasError() && isViewAttached()) {
            getView().showViewState(buildErrorState(t));
        }
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        OtaApp.getBleConnector(context).removeCallback(this);
    }

    /**
     * Parses the text and stores it through withBuildingId.
     */
    Action1<String> createOpenTimeAction() {
        return v -> updateConfig(currentConfig.withBuildingId(Integer.valueOf(v)));
    }

    /**
     * The checks run in order. Empty text fails with DOOR_NUMBER_CANNOT_BE_EMPTY, a hotel room
     * door accepts any non-empty text, and other door types need an integer from 1 to 256. For
     * example, "abc" reports DOOR_NUMBER_INVALID, "0" and "300" report DOOR_NUMBER_WITHIN_RANGE,
     * and "12" clears that key and returns true.
     */
    public boolean validateDoorNumber(String value) {
        boolean doorNumberNotEmpty = value.length() > 0;
        if (doorNumberNotEmpty) {
            boolean numericValue = true;
            int doorNumber = -1;
            if (DoorTypeCatalog.fromValue(currentConfig.getDoorType()) == DoorTypeCatalog.HOTEL_ROOM_DOOR) {
                showFieldError(FieldError.DOOR_NUMBER, true);
                return true;
            } else {
                try {
                    doorNumber = Integer.valueOf(value);
                } catch (NumberFormatException nfe) {
                    numericValue = false;
                }
                if (numericValue) {
                    boolean positiveDoorNumber = (doorNumber > 0 && doorNumber <= 256);
                    showFieldError(FieldError.DOOR_NUMBER_WITHIN_RANGE, positiveDoorNumber);
                    return positiveDoorNumber;
                } else {
                    showFieldError(FieldError.DOOR_NUMBER_INVALID, false);
                }
            }
        } else {
            showFieldError(FieldError.DOOR_NUMBER_CANNOT_BE_EMPTY, false);
        }
        return false;
    }

    /**
     * Timing record shared with OpenLockCallback. A startTime of 0 means no open or write has been
     * recorded since construction or resetState.
     */
    static class OperationState {
        private boolean opened = false;
        long startTime = 0L;

        boolean isOpened() {
            return opened;
        }

        // time left until 11 s have passed since the last operation, otherwise 1 ms
        long getRemainingDelay() {
            long current = new Date().getTime();
            // For example, 4000 ms after the start this returns 7000, and after 12000 ms it
            // returns 1.
            return (startTime == 0L || current - startTime > 11000L) ? 1L : 11000L - (current - startTime);
        }
    }

    /**
     * This flips the flag rather than setting it, so an unmatched call leaves editing inverted.
     */
    void refreshViewState() {
        if (isViewAttached()) {
            getView().showViewState(viewState.toggleEditing());
        }
    }

    /**
     * Mutable display state whose setters return this for chaining. errorMessage is only ever set
     * to a non-null string, so once set it stays until resetState builds a new instance.
     */
    class ViewState {
        String errorMessage;
        boolean editing = false;
        boolean saving = false;
        boolean dialogShown = false;
        boolean saveEnabled = false;
        boolean enabled = true;

        void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        void setDialogShown(boolean shown) {
            dialogShown = shown;
        }

        boolean hasError() {
            return errorMessage != null;
        }

        ViewState toggleEditing() {
            editing = !editing;
            return this;
        }

        ViewState setEditing(boolean editing) {
            this.editing = editing;
            return this;
        }

        ViewState setSaving(boolean saving) {
            this.saving = saving;
            return this;
        }
    }

    Action1<String> createExtraTimeAction() {
        return v -> updateConfig(currentConfig.withExtraTime(Integer.valueOf(v)));
    }

    /**
     * Parses the text and stores it as the floor number through withFloorNumber.
     */
    Action1<String> createClosePulseAction() {
        return v -> updateConfig(currentConfig.withFloorNumber(Integer.valueOf(v)));
    }

    void showLockSettings() {
        if (isViewAttached()) {
            // Hands the baseline config's latest log entry to the view, so originalConfig must
            // already be loaded.
            getView().showRoomSetting(lock, originalConfig.getLatestLogEntry());
        }
    }

    void showOpenTimes() {
        if (isViewAttached()) {
            // Passes the baseline config's hardware type, hardware version, software type and
            // software version, in that order.
            getView().showAccessHours(lock, originalConfig.getHwType(), originalConfig.getHwVersion(),
                                      originalConfig.getSwType(), originalConfig.getSwVersion());
        }
    }

    /**
     * Parses the text and stores it through withNfcPoll.
     */
    Action1<String> createOpenPulseAction() {
        return v -> updateConfig(currentConfig.withNfcPoll(Integer.valueOf(v)));
    }

    void showLockDetails() {
        if (isViewAttached()) {
            getView().showLockDetails(lock);
        }
    }

    void registerLockListener() {
        OtaApp.getBleConnector(context).readLockInfo(context, lock, new LockOperation.Listener() {
            @Override
            public void onLockSuccess(HasMacAddress device) {
                if (isViewAttached()) {
                    getView().showLock(lock);
                }
            }

            @Override
            public void onError(Throwable t) {
                if (isViewAttached()) {
                    getView().showError(lock, t);
                }
            }
        });
    }

    Action1<OpenTimes> createOpenTimesAction() {
        return v -> updateConfig(currentConfig.withTimings(v));
    }

    Action1<Integer> createPowerAction() {
        // The seek bar position is an index into ValueTable, so 0 to 8 map to its entries and any
        // other index throws. Unlike the text actions, this one skips a null config.
        return power -> {
            if (currentConfig != null) {
                updateConfig(currentConfig.withPower(ValueTable.valueAt(power)));
            }
        };
    }

    public void resetState() {
        // Fresh objects clear any error message, editing and saving, and set enabled back to true.
        operationState = new OperationState();
        viewState = new ViewState();
        if (isViewAttached()) {
            getView().showOperationState(operationState);
        }
    }

    /**
     * Parses the text and stores the raw number through withPower, without the ValueTable mapping.
     */
    Action1<String> createBuildingAction() {
        return v -> updateConfig(currentConfig.withPower(Integer.valueOf(v)));
    }

    void scheduleOpenLock() {
        if (isViewAttached()) {
            // Saving is set to true before the write is scheduled.
            getView().showViewState(viewState.setSaving(true).setEditing(false));
        }
        // RxJava's timer emits on its computation scheduler by default, so the send starts off the
        // main thread. The empty error handler drops any timer failure.
        Observable.timer(operationState.getRemainingDelay(), TimeUnit.MILLISECONDS)
                  .subscribe(createOpenLockAction(), __ -> {});
    }

    /**
     * The lock is read only when no config was supplied. On success both configs point at the same
     * object, so saveEnabled starts as false.
     */
    public void loadLockConfig() {
        if (originalConfig != null) {
            markOpened();
        } else {
            OtaApp.getBleConnector(context).sendSetupCode(lock, config -> {
                originalConfig = config;
                currentConfig = originalConfig;
                markOpened();
            }, new LockOperation.Listener() {
                @Override
                public void onLockSuccess(HasMacAddress device) {
                }

                @Override
                public void onError(Throwable t) {
                    // Only the first error is shown. The success callback is empty because the
                    // config callback above does the work.
                    if (isViewAttached() && !viewState.hasError()) {
                        getView().showViewState(buildErrorState(t));
                    }
                }
            }, this);
        }
    }

    /**
     * Expects at least five strings, each trimmed and parsed. Fewer elements throw
     * ArrayIndexOutOfBoundsException, and bad text throws NumberFormatException.
     */
    Action1<String[]> parseOpenTimesAction() {
        return v -> updateConfig(currentConfig.withVRooms(Integer.valueOf(v[0].trim()), Integer
                .valueOf(v[1].trim()), Integer.valueOf(v[2].trim()), Integer.valueOf(v[3].trim()), Integer.valueOf
                (v[4].trim())));
    }

}
