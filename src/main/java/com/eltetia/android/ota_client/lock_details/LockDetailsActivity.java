/*
 * Shows and edits one lock's configuration, with each input wired to a Mosby MVP presenter. The
 * screen is filled from a LockProperties payload, either passed as two byte arrays in the
 * launching Intent or loaded by presenter.loadLockConfig(). Each editable field feeds an RxBinding
 * stream that validates the text, reports the result through presenter.showFieldError, and
 * forwards accepted values to a presenter action. The presenter then calls back into the
 * LockDetailsView methods, which post their UI updates with runOnUiThread and toggle the enabled
 * state of every control. The order in onCreate matters: the views are bound and the streams
 * subscribed before the config is loaded, so the loaded values pass through the same validation.
 */
package com.eltetia.android.ota_client.lock_details;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import butterknife.ButterKnife;

import lib.ui.widget.SpinnerCallbacks;
import ble.rx.ErrorHandlers;

import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.jakewharton.rxbinding.widget.RxCompoundButton;
import com.jakewharton.rxbinding.widget.RxSeekBar;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.eltetia.android.ota_client.DoorTypeCatalog;
import com.eltetia.android.ota_client.Lock;
import com.eltetia.android.ota_client.OtaSessionHelper;
import com.eltetia.android.ota_client.RoomValidator;
import com.eltetia.android.ota_client.SimpleSpinner;
import com.eltetia.android.ota_client.access_log.AccessLogActivity;
import com.eltetia.android.ota_client.cardid_read.CardIdReadActivity;
import com.eltetia.android.ota_client.clock.DeviceClock;
import com.eltetia.android.ota_client.clock.TimeSettings;
import com.eltetia.android.ota_client.lock_install.LockInstallActivity;
import com.eltetia.secure.otaclient.R;

import rx.Observable;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class LockDetailsActivity extends MvpActivity<LockDetailsView, LockDetailsPresenter> implements LockDetailsView, SpinnerCallbacks.OnItemChosenListener {

    private static final String TAG = LockDetailsActivity.class.getCanonicalName();
    /**
     * Extra keys for the two halves of a LockProperties payload; createPresenter needs both to
     * rebuild it with LockProperties.Companion.fromBytes.
     */
    private static final String LOCK_PROPERTIES_1 = "LOCK_PROPERTIES_1";
    private static final String LOCK_PROPERTIES_2 = "LOCK_PROPERTIES_2";

    private static final String LOCK = "LOCK";

    /**
     * Carries only the lock, so createPresenter takes the branch where the presenter gets no
     * LockProperties.
     */
    public static Intent createIntent(Context context, Lock device) {
        Intent intent = new Intent(context, LockDetailsActivity.class);
        intent.putExtra(LOCK, device);
        return intent;
    }

    /**
     * Key 1 holds toExtendedBytes() and key 2 holds toBytes(), and fromBytes is called with them
     * in that order. Swapping the keys here would hand the wrong halves to the parser.
     */
    public static Intent createIntentWithProperties(Context context, Lock device, LockProperties lockProperties) {
        Intent intent = new Intent(context, LockDetailsActivity.class);
        intent.putExtra(LOCK, device);
        intent.putExtra(LOCK_PROPERTIES_1, lockProperties.toExtendedBytes());
        intent.putExtra(LOCK_PROPERTIES_2, lockProperties.toBytes());
        return intent;
    }


    SimpleSpinner doorTypeSpinner;
    EditText doorNumberEdit;
    EditText floorNumberEdit;
    EditText hotelNumberEdit;
    EditText buildingNumberEdit;
    TextView roomNumber;
    TextView lockMac;

    CheckBox vinCardCheckbox;
    CheckBox deadboltOverrideCheckbox;
    CheckBox reverseMotorCheckbox;

    TextView hardwareType;
    TextView hardwareVersion;
    TextView nfcVersion;
    EditText swVersion;
    EditText openPulse;

    EditText openTime;
    EditText closePulse;
    EditText nfcPoll;
    SeekBar powerSeekBar;

    EditText virtualRooms;

    Button startInstallButton;

    Button openLockButton;

    Button editButton;
    Button saveButton;
    TextView errorMessage;
    ContentLoadingProgressBar loadingView;
    View contentView;


    TextView floorNumber;
    EditText extraTimeEdit;
    EditText accessibleHoursStart;
    EditText accessibleHoursEnd;
    Button cardIdButton;
    Button showAccessLogButton;


    CompositeSubscription subscriptions;

    /**
     * Set when the clock dialog sends the user to the system date settings. onResume reads it once
     * and clears it, so the clock is checked only on the first return from that screen.
     */
    private boolean waitingForSettings = false;

    /**
     * Maps a presenter FieldError to the EditText that should show it. All four door-number
     * variants share one field. Checkbox errors such as VIN_CARD, and any other unmapped value,
     * return null, so showFieldMessage sets no inline error for them.
     */
    private EditText getEditTextForField(final LockDetailsPresenter.FieldError field) {
        switch(field) {
            case DOOR_NUMBER:
            case DOOR_NUMBER_CANNOT_BE_EMPTY:
            case DOOR_NUMBER_WITHIN_RANGE:
            case DOOR_NUMBER_INVALID:
                return doorNumberEdit;
            case FLOOR_NUMBER:
                return floorNumberEdit;
            case BUILDING_NUMBER:
                return buildingNumberEdit;
            case HOTEL_NUMBER:
                return hotelNumberEdit;
            case NFC_POLL:
                return nfcPoll;
            case VIRTUAL_ROOMS:
                return virtualRooms;
            case OPEN_TIMES:
                return openPulse;
            case EXTRA_TIME:
                return extraTimeEdit;
            case ACCESSIBLE_HOURS_START:
                return accessibleHoursStart;
            case ACCESSIBLE_HOURS_END:
                return accessibleHoursEnd;
        }
        return null;
    }


    private void subscribeToInputs() {
        // A fresh CompositeSubscription holds every stream, so unsubscribeAll can dispose of all
        // of them in one call.
        subscriptions = new CompositeSubscription();

        // One shared error logger. An error in any stream ends only that stream, and the user sees
        // nothing.
        Action1<Throwable> logError = ErrorHandlers.logError(TAG, "error");

        // Observe changes to the door number, passing on only values the presenter accepts.
        subscriptions.add(RxTextView.textChanges(doorNumberEdit)
                .map(CharSequence::toString)
                .filter(doorNumber -> presenter.validateDoorNumber(doorNumber))
                .subscribe(presenter.setDoorNumber(), logError));

        // Observe focus changes to floor number
        floorNumberEdit.setOnFocusChangeListener((v, hasFocus) -> {
            // Runs on every focus change. Gaining focus passes true and losing it passes false, so
            // the presenter's read-only flag follows the focus of the floor field.
            presenter.setReadOnly(hasFocus);
        });

        // checkedChanges emits the current checked state as soon as it is subscribed. skip(1)
        // drops that emission, so only later toggles reach the presenter, including the setChecked
        // calls made by showLockConfig.
        subscriptions.add(RxCompoundButton.checkedChanges(vinCardCheckbox)
                .skip(1) // Ignore the initial state
                .subscribe(presenter.createBooleanAction(LockDetailsPresenter.FieldError.VIN_CARD), logError));
        subscriptions.add(RxCompoundButton.checkedChanges(deadboltOverrideCheckbox)
                .skip(1) // Ignore the initial state
                .subscribe(presenter.createBooleanAction(LockDetailsPresenter.FieldError.DEADBOLT_OVERRIDE), logError));
        subscriptions.add(RxCompoundButton.checkedChanges(reverseMotorCheckbox)
                .skip(1) // Ignore the initial state
                .subscribe(presenter.createBooleanAction(LockDetailsPresenter.FieldError.REVERSE_MOTOR), logError));

        // Empty text is flagged and dropped, and any non-empty text is forwarded as a String. For
        // example, "" is rejected while "0" passes this check.
        subscriptions.add(RxTextView.textChanges(extraTimeEdit)
                .map(CharSequence::toString)
                .filter(txt -> {
                    // The validity result goes to showFieldError before the filter decides. The
                    // error state updates even when nothing is forwarded.
                    boolean valid = txt.length() > 0;
                    presenter.showFieldError(LockDetailsPresenter.FieldError.EXTRA_TIME, valid);
                    return valid;
                })
                .subscribe(presenter.createExtraTimeAction(), logError));

        // Observe text changes to floor number
        subscriptions.add(RxTextView.textChanges(floorNumberEdit)
                .map(CharSequence::toString)
                .filter(txt -> {
                    // Same rule as extra time: only non-empty text is forwarded, here to
                    // presenter.createClosePulseAction().
                    boolean valid = txt.length() > 0;
                    presenter.showFieldError(LockDetailsPresenter.FieldError.FLOOR_NUMBER, valid);
                    return valid;
                })
                .subscribe(presenter.createClosePulseAction(), logError));

        // Only non-empty building text is forwarded, and the value goes to
        // presenter.createOpenTimeAction().
        subscriptions.add(RxTextView.textChanges(buildingNumberEdit)
                .map(CharSequence::toString)
                .filter(val -> {
                    boolean valid = val.length() > 0;
                    presenter.showFieldError(LockDetailsPresenter.FieldError.BUILDING_NUMBER, valid);
                    return valid;
                })
                .subscribe(presenter.createOpenTimeAction(), logError));




        // Each of these five streams turns empty text into 0 and otherwise parses the text with
        // Integer.valueOf. Like every textChanges stream, each emits the current text as soon as
        // it is subscribed.
        Observable<Integer> openPulseObs = RxTextView.textChanges(openPulse)
                .map(CharSequence::toString)
                .map(val -> val.isEmpty() ? 0 : Integer.valueOf(val));
        Observable<Integer> openTimeObs = RxTextView.textChanges(openTime)
                .map(CharSequence::toString)
                .map(val -> val.isEmpty() ? 0 : Integer.valueOf(val));
        Observable<Integer> closePulseObs = RxTextView.textChanges(closePulse)
                .map(CharSequence::toString)
                .map(val -> val.isEmpty() ? 0 : Integer.valueOf(val));
        Observable<Integer> accessibleHoursStartObs = RxTextView.textChanges(accessibleHoursStart)
                .map(CharSequence::toString)
                .map(val -> val.isEmpty() ? 0 : Integer.valueOf(val));
        Observable<Integer> accessibleHoursEndObs = RxTextView.textChanges(accessibleHoursEnd)
                .map(CharSequence::toString)
                .map(val -> val.isEmpty() ? 0 : Integer.valueOf(val));

        // skip(1) leaves the initial text unvalidated. The range check itself is done by
        // presenter.isValidHour, which gets the FieldError so it can flag the right field.
        subscriptions.add(accessibleHoursStartObs
                .skip(1)
                .filter(val -> presenter.isValidHour(val, LockDetailsPresenter.FieldError.ACCESSIBLE_HOURS_START))
                .subscribe(presenter.createAccessibleHoursAction(LockDetailsPresenter.FieldError.ACCESSIBLE_HOURS_START), logError));

        subscriptions.add(accessibleHoursEndObs
                .skip(1)
                .filter(val -> presenter.isValidHour(val, LockDetailsPresenter.FieldError.ACCESSIBLE_HOURS_END))
                .subscribe(presenter.createAccessibleHoursAction(LockDetailsPresenter.FieldError.ACCESSIBLE_HOURS_END), logError));



        // combineLatest first emits once all three streams have produced a value, which happens at
        // subscription, and then again on every edit. For example, open pulse "", open time "5"
        // and close pulse "" give OpenTimes(0, 5, 0).
        subscriptions.add(Observable.combineLatest(openPulseObs, openTimeObs, closePulseObs, OpenTimes::new)
                .filter(opt -> {
                    // The rule for a valid triple is in OpenTimes.hasPositiveValue. Any triple it
                    // rejects is flagged on the open pulse field and is not forwarded.
                    boolean valid = opt.hasPositiveValue();
                    presenter.showFieldError(LockDetailsPresenter.FieldError.OPEN_TIMES, valid);
                    return valid;
                })
                .subscribe(presenter.createOpenTimesAction(), logError));

        // Observe NFC poll changes
        subscriptions.add(RxTextView.textChanges(nfcPoll)
                .map(CharSequence::toString)
                .filter(txt -> {
                    // Only 1 to 99 passes; empty text, 0 and values above 99 are flagged.
                    boolean valid = txt.length() > 0 && Integer.valueOf(txt) >= 1 && Integer.valueOf(txt) <= 99;
                    // Examples: "42" is forwarded, while "0" and "100" are flagged. An empty
                    // string fails the length check before Integer.valueOf runs.
                    presenter.showFieldError(LockDetailsPresenter.FieldError.NFC_POLL, valid);
                    return valid;
                })
                .subscribe(presenter.createOpenPulseAction(), logError));

        // Observe Virtual rooms
        subscriptions.add(RxTextView.textChanges(virtualRooms)
                .map(CharSequence::toString)
                .map(str -> str.replaceAll("\\s", ""))
                .map(txt -> txt.split(","))
                .filter(rooms -> {
                    // All whitespace is stripped and the text is split on commas. For example,
                    // "101, 102,103 ,104,105" becomes five entries, and each one must pass
                    // RoomValidator.isValidRoom.
                    boolean valid = true;
                    for (String room : rooms) {
                        if(!RoomValidator.isValidRoom(room)) {
                            valid = false;
                            break;
                        }
                    }
                    // Exactly five rooms are required, so four valid rooms are still flagged. The
                    // second length filter below repeats this condition.
                    valid = rooms.length == 5 && valid;
                    presenter.showFieldError(LockDetailsPresenter.FieldError.VIRTUAL_ROOMS, valid);
                    return valid;
                })
                .filter(rooms -> rooms.length == 5)
                .subscribe(presenter.parseOpenTimesAction(), logError));

        // Monitor power changes
        subscriptions.add(RxSeekBar.userChanges(powerSeekBar)
                .subscribe(presenter.createPowerAction(), logError));

        // These two checkboxes already have matching subscriptions above, so each toggle reaches
        // the presenter through both.
        subscriptions.add(RxCompoundButton.checkedChanges(deadboltOverrideCheckbox)
                .skip(1) // Ignore the initial state
                .subscribe(presenter.createBooleanAction(LockDetailsPresenter.FieldError.DEADBOLT_OVERRIDE), logError));
        subscriptions.add(RxCompoundButton.checkedChanges(reverseMotorCheckbox)
                .skip(1) // Ignore the initial state
                .subscribe(presenter.createBooleanAction(LockDetailsPresenter.FieldError.REVERSE_MOTOR), logError));


    }

    /**
     * Runs after the views are bound. The door type spinner starts disabled and is enabled only
     * when showViewState reports editing.
     */
    private void setupViews() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        doorTypeSpinner.setOnItemChosenListener(this);
        // Door types come from DoorTypeCatalog. The chosen position goes to the presenter through
        // onItemChosen.
        doorTypeSpinner.setItemsArray(DoorTypeCatalog.getDoorTypes(this));
        doorTypeSpinner.setEnabled(false);
    }

    /**
     * The null and isUnsubscribed checks let this run safely before subscribeToInputs or a second
     * time. The focus listener is not part of the CompositeSubscription, so it must be cleared by
     * hand.
     */
    private void unsubscribeAll() {
        if (subscriptions != null && !subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }

        // Remove the focus listener set in subscribeToInputs
        floorNumberEdit.setOnFocusChangeListener(null);
    }

    @Override
    public void resetEditState() {

        // Despite its name, this method shows a dialog about an inaccurate clock. Settings opens
        // the system date screen and sets waitingForSettings. Cancel shows a toast and closes the
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.clock_is_not_accurate))
                .setMessage(getString(R.string.clock_is_not_accurate_message))
                .setPositiveButton(getString(R.string.settings),
                        (DialogInterface di, int arg) -> {

                            // Open the date settings; the clock is checked again in onResume
                            waitingForSettings = true;
                            // The request code 0 is never checked, because onActivityResult only
                            // calls super. The result is picked up in onResume through
                            // waitingForSettings.
                            this.startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);

                        })
                .setNegativeButton( getString(R.string.cancel),
                        (DialogInterface di, int arg) -> {
                            Toast.makeText(this, getString(R.string.cannot_set_lock_time_message), Toast.LENGTH_LONG).show();
                            finish();
                        })
                .show();
    }

    @Override
    public void onNothingChosen(View view, AdapterView<?> adapterView) {
    }

    @Override
    public void onItemChosen(View view, AdapterView<?> adapterView, View selected, int position, long id) {
        // Sends the spinner position together with the door number as currently typed, so the
        // presenter gets both parts at once.
        presenter.setDoorNumber(position, doorNumberEdit.getText().toString());
    }

    @Override
    public void showLock(Lock lock) {
        // Only a toast is shown; the Lock argument is not used.
        Toast.makeText(this, getString(R.string.lock_opened), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showRoomSetting(Lock lock, int hotelNumber) {
        // Opens AccessLogActivity for this lock, passing along the hotel number.
        startActivity(AccessLogActivity.createIntent(this, lock, hotelNumber));
    }

    @Override
    public void showAccessHours(Lock lock, final int hotelNumber, final int  doorNumber, int startHour, int endHour) {
        // Asks for confirmation first. Only Yes starts LockInstallActivity, with request code 234
        // and the hardware intent built from the given lock, numbers and hours. No just closes the
        // dialog.
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(LockDetailsActivity.this);
            builder.setTitle(getString(R.string.start_software_update))
                    .setMessage(getString(R.string.are_you_sure_to_start_install))
                    .setPositiveButton(getString(R.string.yes),
                            (DialogInterface di, int arg) -> {

                                startActivityForResult(LockInstallActivity
                                                .createHardwareIntent(LockDetailsActivity.this, lock, hotelNumber, doorNumber, startHour, endHour, false),
                                        234);
                            })
                    .setNegativeButton( getString(R.string.no),
                            null)
                    .show();
        });

    }

    @Override
    public void showLockConfig(Lock lock, LockProperties bleLockConfigPayload) {
        // Setting these texts fires the textChanges subscriptions made in onCreate. The loaded
        // values therefore go through the same validation and presenter actions as typed input.
        runOnUiThread(() -> {
            lockMac.setText(lock.getMacAddress());

            doorTypeSpinner.setSelection(bleLockConfigPayload.getDoorType());
            doorNumberEdit.setText(bleLockConfigPayload.getRoomNumberString());
            floorNumberEdit.setText(bleLockConfigPayload.getFloorNumberString());
            buildingNumberEdit.setText(bleLockConfigPayload.getBuildingIdString());
            hotelNumberEdit.setText(bleLockConfigPayload.getPropertyIdString());

            // Shows the software type and version joined by a slash, for example "2/15".
            swVersion.setText(bleLockConfigPayload.getSwTypeString() + "/" + bleLockConfigPayload.getSwVersionString());

            openPulse.setText(bleLockConfigPayload.getOpenPulseString());
            openTime.setText(bleLockConfigPayload.getOpenTimeString());
            closePulse.setText(bleLockConfigPayload.getClosePulseString());
            nfcPoll.setText(bleLockConfigPayload.getNfcPollString());
            powerSeekBar.setProgress(bleLockConfigPayload.getPowerLevel());

            hardwareType.setText(bleLockConfigPayload.getHwTypeString());
            hardwareVersion.setText(bleLockConfigPayload.getHwVersionString());
            nfcVersion.setText(bleLockConfigPayload.getNfcVersionHex());

            extraTimeEdit.setText(bleLockConfigPayload.getExtraTimeString());
            vinCardCheckbox.setChecked(bleLockConfigPayload.isVinCardDisabled());

            deadboltOverrideCheckbox.setChecked(bleLockConfigPayload.isDeadboltOverride());
            reverseMotorCheckbox.setChecked(bleLockConfigPayload.isReverseMotor());

            accessibleHoursStart.setText(bleLockConfigPayload.getAccessibleHoursStartString());
            accessibleHoursEnd.setText(bleLockConfigPayload.getAccessibleHoursEndString());

            // Builds a comma-separated list and then cuts the trailing ", ". For example, rooms
            // 101, 102 and 103 give "101, 102, 103, " and then "101, 102, 103".
            String rooms = "";
            for(Integer room : bleLockConfigPayload.getVRooms()) {
                rooms += String.valueOf(room) + ", ";
            }
            rooms = rooms.substring(0, rooms.length() - 2);
            virtualRooms.setText(rooms);

        });
    }

    @Override
    public void showError(Lock lock, Throwable e) {
    }

    @Override
    public void showFieldMessage(LockDetailsPresenter.FieldError field, String error) {
        runOnUiThread(() -> {
            // The save button follows the latest message: a null error enables it and any error
            // text disables it, whatever the state of other fields.
            saveButton.setEnabled(error == null);

            EditText editText = getEditTextForField(field);
            // Fields that are disabled, meaning not in edit mode, get no inline error, and fields
            // with no mapping are skipped.
            if(editText != null && editText.isEnabled()) {
                editText.setError(error);
            }
        });
    }

    @Override
    public void showViewState(final LockDetailsPresenter.ViewState viewState) {
        runOnUiThread(() -> {
            // On error, a toast with the message is shown and the spinner is hidden. The buttons
            // are then disabled in the non-editing branch below.
            if(viewState.hasError()) {
                Toast.makeText(this, viewState.errorMessage, Toast.LENGTH_LONG).show();
                loadingView.hide();
            }

            doorTypeSpinner.setEnabled(viewState.editing);
            floorNumberEdit.setEnabled(viewState.editing);
            doorNumberEdit.setEnabled(viewState.editing);
            buildingNumberEdit.setEnabled(viewState.editing);
            startInstallButton.setEnabled(viewState.editing);
            virtualRooms.setEnabled(viewState.editing);
            nfcPoll.setEnabled(viewState.editing);
            extraTimeEdit.setEnabled(viewState.editing);
            vinCardCheckbox.setEnabled(viewState.editing);
            deadboltOverrideCheckbox.setEnabled(viewState.editing);
            reverseMotorCheckbox.setEnabled(viewState.editing);
            accessibleHoursStart.setEnabled(viewState.editing);
            accessibleHoursEnd.setEnabled(viewState.editing);
            powerSeekBar.setEnabled(viewState.editing);
            openPulse.setEnabled(viewState.editing);
            openTime.setEnabled(viewState.editing);
            closePulse.setEnabled(viewState.editing);

            // The open-lock and card-ID buttons stay enabled in every state, unlike the editable
            // fields above.
            openLockButton.setEnabled(true);
            cardIdButton.setEnabled(true); //Always enabled


            if(viewState.editing) {
                editButton.setText(getString(R.string.cancel));
                saveButton.setVisibility(View.VISIBLE);

                // In edit mode the save button is shown, and saveEnabled picks both its enabled
                // state and its tint: accent when enabled, gray when not.
                if(viewState.saveEnabled) {
                    saveButton.setEnabled(true);
                    saveButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                } else {
                    saveButton.setEnabled(false);
                    saveButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.gray), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                editButton.setText(getString(R.string.edit));
                saveButton.setText(viewState.saving ? getString(R.string.saving) : getString(R.string.save));

                // Outside edit mode, while saving or after an error, save, edit and access log are
                // all disabled. Only the idle state re-enables them and hides the save button.
                if(viewState.saving || viewState.hasError()) {
                    saveButton.setEnabled(false);
                    editButton.setEnabled(false);
                    showAccessLogButton.setEnabled(false);
                } else {
                    saveButton.setEnabled(true);
                    editButton.setEnabled(true);
                    showAccessLogButton.setEnabled(true);
                    saveButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void showOperationState(LockDetailsPresenter.OperationState operationState) {
        runOnUiThread(() -> {
            // The content becomes visible and the loading spinner is hidden only once the
            // operation state reports the lock as opened.
            if (operationState.isOpened()) {
                contentView.setVisibility(View.VISIBLE);
                loadingView.hide();
            }
        });
    }

    @Override
    public void hideDialog() {
        // The isFinishing check avoids a second finish when the presenter calls this while the
        // screen is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void setFloorNumber(int floorNumber) {
        // Writing this text fires the floor number text stream, so the value is validated and
        // forwarded again.
        floorNumberEdit.setText(String.valueOf(floorNumber));
    }

    @Override
    public void showLockDetails(Lock lock) {
        // Despite its name, this opens CardIdReadActivity for the lock.
        startActivity(CardIdReadActivity.newIntent(LockDetailsActivity.this, lock));
    }


    @Override
    public LockDetailsPresenter createPresenter() {
        // getExtras is dereferenced without a check, so this screen must be started with one of
        // the createIntent factories, which always put the lock extra.
        Bundle args = getIntent().getExtras();
        Lock lock = args.getParcelable(LOCK);
        byte[] lockProperties = args.getByteArray(LOCK_PROPERTIES_1);
        byte[] openTimeProperties = args.getByteArray(LOCK_PROPERTIES_2);
        // Both byte arrays are needed to rebuild the payload. If either is missing, the presenter
        // is built with the lock alone.
        if(lockProperties != null && openTimeProperties != null) {
            LockProperties bleLockConfigPayload = LockProperties.Companion.fromBytes(lockProperties, openTimeProperties);
            return new LockDetailsPresenter(this, lock, bleLockConfigPayload);
        } else {
            return new LockDetailsPresenter(this, lock);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The OTA session is restored from the saved bundle before super.onCreate, which is where
        // the Mosby base class sets up the presenter.
        OtaSessionHelper.restoreSession(this, savedInstanceState);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_details);

        // setupViews and subscribeToInputs use the view fields directly, so they must run after
        // the layout is set and bound.
        ButterKnife.bind(this);

        setupViews();
        subscribeToInputs();

        // Loading comes after the subscriptions, so the values shown by showLockConfig reach the
        // input streams.
        presenter.loadLockConfig();
    }


    void onOtaModeButtonClicked(){
        presenter.showOpenTimes();
    }

    void onAccessLockButtonClicked(){
        presenter.showLockSettings();
    }

    void onWriteCardIdButtonClicked() {
        presenter.showLockDetails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. It ends every input stream and removes the focus listener so
        // no presenter call arrives after teardown.
        unsubscribeAll();
    }

    /**
     * The edit button, which reads Edit or Cancel, only asks the presenter to refresh the view
     * state. Switching in and out of edit mode is decided there and comes back through
     * showViewState.
     */
    void onEditButtonClicked() {
        presenter.refreshViewState();
    }

    void onOpenLockButtonClicked() {
        presenter.registerLockListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked only on the first resume after leaving for date settings. Automatic time must be
        // on and a network must be available; otherwise the screen shows a toast and closes.
        if(waitingForSettings) {
            waitingForSettings = false;
            TimeSettings clock = new DeviceClock(getApplicationContext());

            if(clock.isAutoTimeEnabled() && clock.isNetworkAvailable()) {
                presenter.resetState();
            } else {
                Toast.makeText(this, getString(R.string.cannot_set_lock_time_message), Toast.LENGTH_LONG).show();
                finish();
            }

        }
    }

    /**
     * The save button goes through presenter.scheduleOpenLock, not a method that saves the fields
     * directly.
     */
    void onSaveButtonClicked() {
        presenter.scheduleOpenLock();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up closes the screen, and the item is still passed to super.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the OTA session after the default state, so onCreate can restore it with
        // OtaSessionHelper.restoreSession.
        OtaSessionHelper.updateSession(this, outState);

    }



}
