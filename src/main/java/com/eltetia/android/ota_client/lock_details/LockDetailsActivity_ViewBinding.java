/*
 * Looks up each widget of the lock details screen inside the given source view, stores it in the
 * matching field of LockDetailsActivity, and hooks six buttons to the activity's handler methods.
 * All the work happens in the constructor, in the order written. unbind does nothing, so calling
 * it leaves the fields and listeners set.
 */
package com.eltetia.android.ota_client.lock_details;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.eltetia.android.ota_client.SimpleSpinner;
import com.eltetia.secure.otaclient.R;

/**
 * Built once per target with the inflated root view, and every lookup searches inside source, so
 * the views have to exist under it when this runs.
 */
public class LockDetailsActivity_ViewBinding implements Unbinder {
    public LockDetailsActivity_ViewBinding(final LockDetailsActivity target, View source) {
        // findRequiredView throws IllegalStateException naming the quoted field when the id is
        // absent, so a layout without any of these ids fails here and leaves the fields after it
        // unassigned.
        target.contentView = Utils.findRequiredView(source, R.id.content_view, "field 'contentView'");
        // The AsType variant also checks the view's class and throws on a mismatch, so each
        // field's type must match the widget used in the layout.
        target.loadingView = Utils.findRequiredViewAsType(source, R.id.loading_view, "field 'loadingView'", ContentLoadingProgressBar.class);
        target.lockMac = Utils.findRequiredViewAsType(source, R.id.lock_mac, "field 'lockMac'", TextView.class);
        target.roomNumber = Utils.findRequiredViewAsType(source, R.id.room_number, "field 'roomNumber'", TextView.class);
        target.floorNumber = Utils.findRequiredViewAsType(source, R.id.floor_number, "field 'floorNumber'", TextView.class);
        // The software version is bound as an EditText, unlike lockMac, roomNumber and
        // floorNumber, which are TextViews.
        target.swVersion = Utils.findRequiredViewAsType(source, R.id.software_version_text, "field 'swVersion'", EditText.class);
        // Reused for each button, so one lookup serves both the typed field and the click
        // listener.
        View view;
        // The description string is used only in the error message if the lookup fails.
        view = Utils.findRequiredView(source, R.id.edit_button, "field 'editButton' and method 'onEditButtonClicked'");
        target.editButton = Utils.castView(view, R.id.edit_button, "field 'editButton'", Button.class);
        // ButterKnife's debouncing listener skips a click while its shared enabled flag is off.
        // Each handled click clears the flag and posts a task to the view that sets it again, so
        // rapid taps on any of these buttons within one frame run only one handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onEditButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.save_button, "field 'saveButton' and method 'onSaveButtonClicked'");
        target.saveButton = Utils.castView(view, R.id.save_button, "field 'saveButton'", Button.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSaveButtonClicked();
            }
        });
        // Handler names differ from the field names here: start_install_button calls
        // onOtaModeButtonClicked, and show_access_log_button below calls
        // onAccessLockButtonClicked.
        view = Utils.findRequiredView(source, R.id.start_install_button, "field 'startInstallButton' and method 'onOtaModeButtonClicked'");
        target.startInstallButton = Utils.castView(view, R.id.start_install_button, "field 'startInstallButton'", Button.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOtaModeButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.show_access_log_button, "field 'showAccessLogButton' and method 'onAccessLockButtonClicked'");
        target.showAccessLogButton = Utils.castView(view, R.id.show_access_log_button, "field 'showAccessLogButton'", Button.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onAccessLockButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.open_lock_button, "field 'openLockButton' and method 'onOpenLockButtonClicked'");
        target.openLockButton = Utils.castView(view, R.id.open_lock_button, "field 'openLockButton'", Button.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOpenLockButtonClicked();
            }
        });
        // write_card_id_button is stored as cardIdButton and calls onWriteCardIdButtonClicked.
        view = Utils.findRequiredView(source, R.id.write_card_id_button, "field 'cardIdButton' and method 'onWriteCardIdButtonClicked'");
        target.cardIdButton = Utils.castView(view, R.id.write_card_id_button, "field 'cardIdButton'", Button.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onWriteCardIdButtonClicked();
            }
        });
        // The editable room number field is stored as doorNumberEdit, separate from the plain
        // roomNumber text bound above.
        target.doorNumberEdit = Utils.findRequiredViewAsType(source, R.id.room_number_edit, "field 'doorNumberEdit'", EditText.class);
        target.floorNumberEdit = Utils.findRequiredViewAsType(source, R.id.floor_number_edit, "field 'floorNumberEdit'", EditText.class);
        target.extraTimeEdit = Utils.findRequiredViewAsType(source, R.id.extra_time_edit, "field 'extraTimeEdit'", EditText.class);
        target.buildingNumberEdit = Utils.findRequiredViewAsType(source, R.id.building_number_edit, "field 'buildingNumberEdit'", EditText.class);
        target.hotelNumberEdit = Utils.findRequiredViewAsType(source, R.id.hotel_number_edit, "field 'hotelNumberEdit'", EditText.class);
        target.vinCardCheckbox = Utils.findRequiredViewAsType(source, R.id.vin_card_disabled_checkbox, "field 'vinCardCheckbox'", CheckBox.class);
        target.openPulse = Utils.findRequiredViewAsType(source, R.id.open_pulse_text, "field 'openPulse'", EditText.class);
        target.openTime = Utils.findRequiredViewAsType(source, R.id.open_time_text, "field 'openTime'", EditText.class);
        target.closePulse = Utils.findRequiredViewAsType(source, R.id.close_pulse_text, "field 'closePulse'", EditText.class);
        target.accessibleHoursStart = Utils.findRequiredViewAsType(source, R.id.accessible_hours_start, "field 'accessibleHoursStart'", EditText.class);
        target.accessibleHoursEnd = Utils.findRequiredViewAsType(source, R.id.accessible_hours_end, "field 'accessibleHoursEnd'", EditText.class);
        target.powerSeekBar = Utils.findRequiredViewAsType(source, R.id.power_seekbar, "field 'powerSeekBar'", SeekBar.class);
        target.errorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessage'", TextView.class);
        target.hardwareType = Utils.findRequiredViewAsType(source, R.id.hardware_type, "field 'hardwareType'", TextView.class);
        target.hardwareVersion = Utils.findRequiredViewAsType(source, R.id.hardware_version, "field 'hardwareVersion'", TextView.class);
        target.nfcVersion = Utils.findRequiredViewAsType(source, R.id.nfc_version, "field 'nfcVersion'", TextView.class);
        target.deadboltOverrideCheckbox = Utils.findRequiredViewAsType(source, R.id.deadbolt_override_checkbox, "field 'deadboltOverrideCheckbox'", CheckBox.class);
        target.reverseMotorCheckbox = Utils.findRequiredViewAsType(source, R.id.reverse_motor_checkbox, "field 'reverseMotorCheckbox'", CheckBox.class);
        target.nfcPoll = Utils.findRequiredViewAsType(source, R.id.nfc_poll, "field 'nfcPoll'", EditText.class);
        target.virtualRooms = Utils.findRequiredViewAsType(source, R.id.virtual_rooms_edit, "field 'virtualRooms'", EditText.class);
        // SimpleSpinner is the app's own widget type, so the class check runs against that type.
        target.doorTypeSpinner = Utils.findRequiredViewAsType(source, R.id.door_type_spinner, "field 'doorTypeSpinner'", SimpleSpinner.class);
    }

    /**
     * Performs no cleanup, so the view fields and click listeners set in the constructor remain
     * after this call.
     */
    @Override
    public void unbind() {
    }
}
