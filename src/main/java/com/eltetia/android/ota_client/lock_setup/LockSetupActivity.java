/*
 * Runs the screen where a lock's room details (door type, door number, floor and building) are
 * entered and written to the lock, acting as the view for LockSetupPresenter. Spinner choices and
 * text-change streams feed the presenter, which updates a SetupState and pushes it back through
 * showState. Each complete state's packet bytes are staged as hex in OtaPrefs.currentPhone. Submit
 * asks the presenter to send the packet over Bluetooth, after which lock details open. A local
 * broadcast from HostCardKeyCardService, heard only between onStart and onStop, reports success,
 * clears the staged bytes and closes the screen.
 */
package com.eltetia.android.ota_client.lock_setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import ble.rx.ErrorHandlers;

import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.eltetia.android.ota_client.HostCardKeyCardService;
import com.eltetia.android.ota_client.Lock;
import com.eltetia.android.ota_client.OtaPrefs;
import com.eltetia.android.ota_client.OtaSessionHelper;
import com.eltetia.android.ota_client.SimpleSpinner;
import com.eltetia.android.ota_client.clock.DeviceClock;
import com.eltetia.android.ota_client.lock_details.LockDetailsActivity;
import com.eltetia.android.ota_client.lock_details.LockProperties;
import com.eltetia.secure.otaclient.R;

import lib.ui.widget.SpinnerCallbacks;

import ble.hex.HexUtil;

import java.util.List;

public class LockSetupActivity extends MvpActivity<LockSetupView, LockSetupPresenter> implements LockSetupView, SpinnerCallbacks.OnItemChosenListener {

    private static final String TAG = LockSetupActivity.class.getCanonicalName();

    private BroadcastReceiver resultReceiver;
    /**
     * Set only by the clock dialog's settings button and cleared on the next onResume, so the
     * auto-time check runs once per trip to the system settings.
     */
    private boolean waitingForDateSettings = false;

    /**
     * These view fields are written directly by LockSetupActivity_ViewBinding during
     * ButterKnife.bind, so they must stay non-private and are null until bind runs in onCreate.
     */
    TextView setupStateHeader;
    SimpleSpinner doorTypeSpinner;
    View doorNumberWrapper;
    View floorNumberWrapper;
    View buildingNumberWrapper;
    EditText doorNumberInput;
    EditText floorNumberInput;
    EditText buildingNumberInput;
    Button submitButton;

    /**
     * The lock goes under the "LOCK" key that createPresenter reads back, so both keys must match.
     */
    public static Intent createIntent(Context packageContext, Lock lock) {
        Intent i = new Intent(packageContext, LockSetupActivity.class);
        i.putExtra("LOCK", lock);
        return i;
    }

    private void showSetupState(LockSetupPresenter.SetupStep step) {
        switch (step) {
            case WRITING_TIME:
                setupStateHeader.setText(getString(R.string.updating_lock_time));
                break;
            case WRITING_DETAILS:
                setupStateHeader.setText(getString(R.string.writing_details));
                break;
            case INSERT_ROOM_TYPE:
                setupStateHeader.setText(getString(R.string.insert_details));
                break;
            case FINISHED:
                setupStateHeader.setText(getString(R.string.finished));
                break;
            case HAS_ERROR:
                setupStateHeader.setText(getString(R.string.lock_setup_failed));
                break;
        }
    }

    /**
     * Inputs are locked while time or details are being written. The door-number row shows for any
     * door type index above -1, so the default 0 already shows it. The floor and building rows
     * stay hidden while doorNumber is still -1. The keyboard is requested whenever inputs are
     * editable, so each showState may raise it again.
     */
    private void applyState(LockSetupPresenter.SetupState state) {
        doorTypeSpinner.setEnabled(canEditInput(state));
        doorNumberInput.setEnabled(canEditInput(state));
        floorNumberInput.setEnabled(canEditInput(state));
        buildingNumberInput.setEnabled(canEditInput(state));
        doorNumberWrapper.setVisibility(state.doorTypeIndex > -1 ? View.VISIBLE : View.GONE);
        floorNumberWrapper.setVisibility(state.doorNumber > -1 ? View.VISIBLE : View.GONE);
        buildingNumberWrapper.setVisibility(state.doorNumber > -1 ? View.VISIBLE : View.GONE);

        if (doorNumberInput.isEnabled()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(doorNumberInput, InputMethodManager.SHOW_IMPLICIT);
        }

    }

    private boolean canEditInput(LockSetupPresenter.SetupState state) {
        return state.step != LockSetupPresenter.SetupStep.WRITING_TIME && state.step != LockSetupPresenter.SetupStep.WRITING_DETAILS;
    }

    @Override
    public void onComplete() {
        // Settings keeps this screen for the check in onResume; cancel finishes it.
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.clock_is_not_accurate))
            .setMessage(getString(R.string.clock_is_not_accurate_message))
            .setPositiveButton(getString(R.string.settings), (dialog, which) -> {
                waitingForDateSettings = true;
                startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
            })
            .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                Toast.makeText(this, getString(R.string.cannot_set_lock_time_message), Toast.LENGTH_LONG).show();
                finish();
            })
            .show();
    }

    @Override
    public void onNothingChosen(View view, AdapterView<?> parent) {
        // do nothing
    }

    /**
     * Only the door type spinner is handled. Its adapter item is cast to String, so the spinner
     * must hold the strings passed to showDoorTypes, which the presenter maps back to catalog
     * indexes.
     */
    @Override
    public void onItemChosen(View view, AdapterView<?> parent, View view1, int position, long id) {
        switch (view.getId()) {
            case R.id.door_type_spinner:
                String doorType = (String) parent.getAdapter().getItem(position);
                presenter.selectDoorType(doorType);
                break;
        }
    }

    @Override
    public void showState(LockSetupPresenter.SetupState state) {
        showSetupState(state.step);
        applyState(state);
        // Writing floor and building back fires the text-change streams set up in showDoorTypes,
        // which parse them into the same fields again. An unset floor shows "-1", which passes the
        // non-empty filter and parses back to -1.
        floorNumberInput.setText(String.valueOf(state.floor));
        buildingNumberInput.setText(String.valueOf(state.building));
        // Submit needs a complete state: a valid door number, a floor of at least 0 and a building
        // of at least 1. It is also held off while the write is in progress.
        submitButton.setEnabled(state.isComplete() && state.step != LockSetupPresenter.SetupStep.WRITING_DETAILS);
        submitButton.setText(state.step == LockSetupPresenter.SetupStep.WRITING_DETAILS ? getString(R.string.saving) : getString(R.string.save));
    }

    /**
     * Besides filling the spinner, this wires the three text boxes to the presenter, so each call
     * adds another set of subscriptions. Empty text is filtered out, so clearing a box leaves the
     * last parsed value in the state.
     */
    @Override
    public void showDoorTypes(List<String> doorTypes) {
        doorTypeSpinner.setItemsArray(doorTypes);
        doorTypeSpinner.setOnItemChosenListener(this);

        RxTextView.textChanges(doorNumberInput)
                .map(CharSequence::toString)
                .filter(it -> it.length() > 0)
                .subscribe(presenter.doorNumberListener(), ErrorHandlers.logError(TAG, "Door number changes error"));

        RxTextView.textChanges(floorNumberInput)
                .map(CharSequence::toString)
                .filter(it -> it.length() > 0)
                .subscribe(presenter.floorNumberListener(), ErrorHandlers.logError(TAG, "Door number changes error"));

        RxTextView.textChanges(buildingNumberInput)
                .map(CharSequence::toString)
                .filter(it -> it.length() > 0)
                .subscribe(presenter.buildingNumberListener(), ErrorHandlers.logError(TAG, "Door number changes error"));

    }

    @Override
    public void storeKeyBytes(byte[] key) {
        // Holds the packet in a static field as hex; the result receiver sets it back to null
        // after a successful write.
        OtaPrefs.currentPhone = HexUtil.toHex(key);
    }

    @Override
    public void openLockDetails(Lock lock, LockProperties lockDetails) {
        // Finishing after starting the details screen drops setup from the back stack.
        startActivity(LockDetailsActivity.createIntentWithProperties(this, lock, lockDetails));
        finish();
    }

    @Override
    public void showDoorNumberError(String validationError) {
        // Wrapped in runOnUiThread so the presenter can report from any thread. Submit follows
        // only the error here until the next showState recomputes it from the whole state.
        runOnUiThread(() -> {
            doorNumberInput.setError(validationError);
            submitButton.setEnabled(validationError == null);
        });
    }

    @Override
    public LockSetupPresenter createPresenter() {
        // Mosby calls this inside super.onCreate. The intent must carry extras, and the lock comes
        // from the "LOCK" extra set in createIntent.
        return new LockSetupPresenter(
            getApplicationContext(),
            getIntent().getExtras().getParcelable("LOCK"),
            OtaPrefs.getPrimaryKey(this));
    }

    @Override
    public void closeScreen() {
        // Several paths end this screen (the error dialog, the result receiver and the clock
        // checks), and this guard keeps a later request from calling finish a second time.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session is restored before super.onCreate, so it is in place when the presenter is
        // created there.
        OtaSessionHelper.restoreSession(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setup);
        ButterKnife.bind(this);
        // This must follow bind, because showState and showDoorTypes touch the bound views.
        presenter.loadInitialState();
        // Registered in onStart and unregistered in onStop. It unregisters itself on the first
        // broadcast, so only one result is handled. After a 2 s delay it clears the staged bytes
        // and closes.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(LockSetupActivity.this).unregisterReceiver(resultReceiver);
                Toast.makeText(LockSetupActivity.this, R.string.room_info_written_successfully, Toast.LENGTH_LONG).show();
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(400);
                // The Handler uses the main looper because it is created inside the receiver's
                // callback on the main thread.
                new Handler().postDelayed(() -> {
                    OtaPrefs.currentPhone = null;
                    finish();
                }, 2000);
            }
        };
    }

    /**
     * Called by the debounced click listener that LockSetupActivity_ViewBinding attaches to the
     * submit button.
     */
    void onSubmitButtonClicked() {

        presenter.submitRoomInfo();
    }

    @Override
    public void onError(String message) {
        // By the time this runs, the presenter has already moved the state to HAS_ERROR and shown
        // it.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This pairs with the registration in onStart, so success broadcasts are ignored while the
        // screen is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With automatic time on, the presenter starts over with a fresh state and reconnects to
        // the lock. Otherwise the lock time cannot be set, so the screen closes.
        if (waitingForDateSettings) {
            waitingForDateSettings = false;
            if (new DeviceClock(getApplicationContext()).isAutoTimeEnabled()) {
                presenter.reset();
            } else {
                Toast.makeText(this, getString(R.string.cannot_set_lock_time_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The session is saved into the same bundle that onCreate hands to restoreSession after
        // recreation.
        OtaSessionHelper.updateSession(this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the action string exposed by HostCardKeyCardService is received.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter(HostCardKeyCardService.Companion.getAction()));
    }
}
