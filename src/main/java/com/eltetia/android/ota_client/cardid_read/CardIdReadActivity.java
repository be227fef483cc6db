/*
 * Runs the screen that reads an NFC card's ID and then collects a start date and time, an end date
 * and time, and a card index from the user before the presenter writes them to a lock. NFC tags
 * reach onNewIntent through foreground dispatch, which is enabled in onResume and disabled in
 * onPause. Each tag's ID bytes go to the presenter. The presenter answers through showState, which
 * opens the matching date, time or index dialog. Each dialog either hands its value back to a
 * presenter setter or calls reset when cancelled. The OTA session is restored in onCreate and
 * saved in onSaveInstanceState.
 */
package com.eltetia.android.ota_client.cardid_read;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.eltetia.android.ota_client.Lock;
import com.eltetia.android.ota_client.OtaSessionHelper;
import com.eltetia.secure.otaclient.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

/**
 * Acts as the passive view in a Mosby MVP pair, so all progress decisions live in
 * CardIdReadPresenter and this class only renders states and forwards input.
 */
public class CardIdReadActivity extends MvpActivity<CardIdReadView, CardIdReadPresenter>
        implements CardIdReadView {

    private static final String TAG = CardIdReadActivity.class.getCanonicalName();

    /**
     * Filled by CardIdReadActivity_ViewBinding when ButterKnife.bind runs in onCreate, so it is
     * null before that call.
     */
    TextView progressText;

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;

    /**
     * The extra key must match the one createPresenter reads, because the presenter gets its Lock
     * only from this extra.
     */
    public static Intent newIntent(Context context, Lock lock) {

        Intent intent = new Intent(context, CardIdReadActivity.class);
        intent.putExtra("card_id_read_activity_lock", lock);

        return intent;
    }

    /**
     * Picks a time for the calendar day chosen in showDatePicker and passes the combined instant
     * to the presenter setter that matches the state.
     */
    private void showTimePicker(final CardIdReadPresenter.State state, final Calendar calendar) {

        Calendar current = Calendar.getInstance();
        // For the end time the dialog opens at 16:00. Only the hour and minute of this calendar
        // are read, so the start date it copies matters only for its day fields.
        if (state == CardIdReadPresenter.State.SET_END) {
            current.setTime(presenter.startDate);
            current.set(Calendar.HOUR_OF_DAY, 16);
            current.set(Calendar.MINUTE, 0);
        }

        TimePickerDialog timePicker = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {

            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            if (state == CardIdReadPresenter.State.SET_START) {
                presenter.setStartDate(calendar.getTime());
            } else {
                presenter.setEndDate(calendar.getTime());
            }

        }, current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), true);

        // Cancelling drops every collected value and returns the flow to card scanning.
        timePicker.setOnCancelListener(d -> presenter.reset());

        timePicker.setTitle(getString(state == CardIdReadPresenter.State.SET_START
                ? R.string.set_start_time : R.string.set_end_time));


        timePicker.show(getSupportFragmentManager(), "time-picker");
    }

    /**
     * For SET_END the picker opens one day after the start date. For example, a start on the 3rd
     * preselects the 4th. For SET_START it opens on today.
     */
    private void showDatePicker(final CardIdReadPresenter.State state) {

        Calendar current = Calendar.getInstance();
        if (state == CardIdReadPresenter.State.SET_END) {
            current.setTime(presenter.startDate);
            current.add(Calendar.DAY_OF_YEAR, 1);
        }

        DatePickerDialog datePicker = DatePickerDialog.newInstance((view, year, month, dayOfMonth) -> {

                    // A fresh calendar is used so that the chosen day carries no fields from the
                    // preselected default into the time step.
                    Calendar selected = Calendar.getInstance();
                    selected.set(Calendar.YEAR, year);
                    selected.set(Calendar.MONTH, month);
                    selected.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    showTimePicker(state, selected);
                }, current.get(Calendar.YEAR),
                current.get(Calendar.MONTH),
                current.get(Calendar.DAY_OF_MONTH));

        datePicker.setTitle(getString(state == CardIdReadPresenter.State.SET_START
                ? R.string.set_start_date : R.string.set_end_date));

        datePicker.setOnCancelListener(d -> presenter.reset());

        datePicker.show(getSupportFragmentManager(), "date-picker");
    }

    /**
     * Asks for the card index as digits. The presenter rejects values outside 1 to 6 and, because
     * cardIndex stays unset, reopens this same dialog.
     */
    private void showCardIndexDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enter_card_index));
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Requests the 12-key phone-style keypad while keeping numeric input.
        input.setRawInputType(Configuration.KEYBOARD_12KEY);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {

            String value = input.getText().toString();
            presenter.setCardIndex(value);
        });

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) ->
                presenter.reset());

        builder.show();
    }

    @Override
    public void showMessage(final int messageId) {

        // Posted to the UI thread so the toast can be shown whichever thread the presenter calls
        // from.
        runOnUiThread(() -> Toast.makeText(this, messageId,
                Toast.LENGTH_LONG).show());
    }

    @Override
    public void showState(final CardIdReadPresenter.State state) {

        switch (state) {

            case WRITE_SUCCESS:
                Toast.makeText(this, R.string.card_info_written_successfully,
                        Toast.LENGTH_LONG).show();
                // A successful write ends the screen.
                finish();
                break;

            case WRITE_FAILED:
                Toast.makeText(this, R.string.card_info_write_failed,
                        Toast.LENGTH_LONG).show();
                // A failed write starts over from scanning, so every value has to be entered
                // again.
                presenter.reset();
                break;

            case SCAN_CARD:
                progressText.setText(getString(R.string.read_card_id));
                break;

            case SET_START:
                progressText.setText(getString(R.string.set_start_date));
                // SET_START and SET_END share showDatePicker, which chooses its defaults and
                // titles from the state it is passed.
                showDatePicker(state);
                break;

            case SET_END:
                progressText.setText(getString(R.string.set_end_date));
                showDatePicker(state);
                break;

            case SET_CARD_INDEX:
                progressText.setText(getString(R.string.set_card_index));
                showCardIndexDialog();
                break;

            case WRITING:
                progressText.setText(getString(R.string.writing_card_info));
                break;

            default:
        }
    }

    @Override
    public CardIdReadPresenter createPresenter() {

        // Reads the Lock that newIntent stored under the same key.
        Lock lock = getIntent().getExtras().getParcelable("card_id_read_activity_lock");
        return new CardIdReadPresenter(this, lock);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Runs before super.onCreate, where the Mosby base class creates the presenter.
        OtaSessionHelper.restoreSession(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_id_read);

        ButterKnife.bind(this);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes tag intents go to onNewIntent of this running instance instead of
        // starting a new activity.
        pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, CardIdReadActivity.class).
                        addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP),
                0);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter discTag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        try {
            ndef.addDataType("*/*");    /* Handles all MIME based dispatches. You should specify only the ones that you need. */
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        // Both NDEF and plain tag discoveries are caught, so cards without NDEF data are still
        // read.
        intentFilters = new IntentFilter[]{
                ndef, discTag
        };
    }

    @Override
    protected void onNewIntent(final Intent intent) {

        super.onNewIntent(intent);

        if (null == intent) {
            return;
        }

        String action = intent.getAction();

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            // EXTRA_ID holds the tag's identifier bytes. The presenter accepts them only when
            // there are exactly 7 bytes.
            byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            presenter.setCardId(tagId);

        } else {
            String message = "some other action:  " + action;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Foreground dispatch is only allowed while the activity is resumed, so it is paired with
        // onResume.
        // A phone without NFC has no adapter.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Enabled only while resumed, matching the disable in onPause.
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the session in the saved state so restoreSession can bring it back when the
        // activity is recreated.
        OtaSessionHelper.updateSession(this, outState);
    }
}
