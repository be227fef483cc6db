/*
 * Exercises LockDetailsActivity on the configuration held by the StandInLock: fields filled from
 * the lock, the open button, editing and saving back, field validation, and the buttons that start
 * other screens. setUp registers the connector before building the activity. Every test first
 * waits for the room number to appear, which marks the configuration as loaded. The click and type
 * helpers run the main looper after each action, so text watchers, validation and posted work
 * finish before the assertions.
 */
package com.eltetia.android.ota_client.lock_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.eltetia.android.ota_client.access_log.AccessLogActivity;
import com.eltetia.android.ota_client.cardid_read.CardIdReadActivity;
import com.eltetia.android.ota_client.lock_install.LockInstallActivity;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.eltetia.android.ota_client.LockTestSupport;
import com.eltetia.secure.otaclient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockDetailsActivityTest {
    private LockTestSupport support;
    private LockDetailsActivity activity;

    @Before
    public void setUp() throws Exception {
        support = new LockTestSupport();
        support.connector();
        activity = Robolectric.buildActivity(LockDetailsActivity.class,
                LockDetailsActivity.createIntent(support.app, support.lockItem())).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheConfigurationReadFromTheLock() {
        // The configuration is read off the test thread, so the fields stay empty until the read
        // completes.
        LockTestSupport.waitFor(() -> text(R.id.room_number_edit).length() > 0);
        assertEquals(LockTestSupport.LOCK_MAC, text(R.id.lock_mac));
        assertEquals("204", text(R.id.room_number_edit));
        assertEquals("2", text(R.id.floor_number_edit));
        assertEquals("9", text(R.id.hotel_number_edit));
        assertEquals("300", text(R.id.open_pulse_text));
        assertEquals("10", text(R.id.nfc_poll));
        assertEquals("6", text(R.id.accessible_hours_start));
        assertEquals("1, 2, 3, 4, 5", text(R.id.virtual_rooms_edit));
        // The loaded values pass validation, so none of these fields carries an error.
        for (int id : new int[]{R.id.floor_number_edit, R.id.building_number_edit, R.id.open_pulse_text,
                R.id.extra_time_edit, R.id.nfc_poll, R.id.virtual_rooms_edit}) {
            assertNull(error(id));
        }
        click(R.id.edit_button);
        // Edit mode enables fields, but the hotel number and software version stay disabled.
        assertFalse(activity.findViewById(R.id.hotel_number_edit).isEnabled());
        assertFalse(activity.findViewById(R.id.software_version_text).isEnabled());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CharSequence error(int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    @Test
    public void theOpenButtonOpensTheLockOrReportsItsDeadbolt() {
        LockTestSupport.waitFor(() -> text(R.id.room_number_edit).length() > 0);
        click(R.id.open_lock_button);
        // The lock counts openings; waiting for a toast as well makes sure the result has reached
        // the screen.
        LockTestSupport.waitFor(() -> support.lock.opened == 1 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.lock_opened), ShadowToast.getTextOfLatestToast());

        // With the deadbolt set, the same click gives the deadbolt failure message instead.
        support.lock.deadbolt = true;
        click(R.id.open_lock_button);
        String deadbolt = activity.getString(R.string.lock_open_failed_deadbolt);
        LockTestSupport.waitFor(() -> deadbolt.equals(ShadowToast.getTextOfLatestToast()));
        // One toast per click: the success, then the deadbolt failure.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void editedConfigurationIsSavedToTheLock() {
        LockTestSupport.waitFor(() -> text(R.id.room_number_edit).length() > 0);
        // Time of loading, used below to check how long the save held off.
        long loaded = System.currentTimeMillis();
        // Fields are read-only until edit mode is switched on.
        assertFalse(activity.findViewById(R.id.room_number_edit).isEnabled());
        click(R.id.edit_button);
        assertTrue(activity.findViewById(R.id.room_number_edit).isEnabled());

        type(R.id.room_number_edit, "512");
        // The floor follows the room number's first digit in both cases seen: 204 gave floor 2,
        // and 512 gives 5.
        assertEquals("5", text(R.id.floor_number_edit));
        // The floor is then typed into its own field, and this typed 6 is the value that reaches
        // the lock.
        activity.findViewById(R.id.floor_number_edit).requestFocus();
        type(R.id.floor_number_edit, "6");
        type(R.id.nfc_poll, "42");
        type(R.id.accessible_hours_start, "8");
        type(R.id.accessible_hours_end, "21");
        click(R.id.deadbolt_override_checkbox);
        assertTrue(activity.findViewById(R.id.save_button).isEnabled());
        click(R.id.save_button);
        // The save button becomes invisible once the write has finished.
        LockTestSupport.waitFor(() -> activity.findViewById(R.id.save_button).getVisibility() == View.INVISIBLE);
        // the write waits until 11 s have passed since the configuration was read
        assertTrue(System.currentTimeMillis() - loaded >= 10000);
        // Read from the lock's stored arrays: the poll value 42 sits at byte 9 of the second
        // array, the floor 6 at byte 5 of the first, and the room in bytes 6 and 7 big-endian, so
        // 0x02 × 256 + 0x00 = 512.
        assertEquals(42, support.lock.second[9]);
        assertEquals(6, support.lock.first[5]);
        assertEquals(512, ((support.lock.first[6] & 0xFF) << 8) | (support.lock.first[7] & 0xFF));

        // A fresh activity reads the configuration again, which shows the values were stored in
        // the lock and not just kept on the screen.
        activity = Robolectric.buildActivity(LockDetailsActivity.class,
                LockDetailsActivity.createIntent(support.app, support.lockItem())).setup().get();
        LockTestSupport.waitFor(() -> text(R.id.room_number_edit).length() > 0);
        assertEquals("42", text(R.id.nfc_poll));
        // Fields that were not edited come back with the values the lock already held.
        assertEquals("3", text(R.id.extra_time_edit));
        assertEquals("8", text(R.id.accessible_hours_start));
        assertEquals("21", text(R.id.accessible_hours_end));
        assertTrue(((CheckBox) activity.findViewById(R.id.deadbolt_override_checkbox)).isChecked());
        assertEquals("21", text(R.id.nfc_version));
    }

    @Test
    public void eachFieldRuleShowsItsErrorAndKeepsSaveDisabled() {
        LockTestSupport.waitFor(() -> text(R.id.room_number_edit).length() > 0);
        click(R.id.edit_button);
        View save = activity.findViewById(R.id.save_button);

        // Each rule is broken and then repaired. The error text appears on the field and save
        // stays disabled; a valid value clears the error.
        type(R.id.room_number_edit, "");
        assertEquals(activity.getString(R.string.door_number_validation_error_cannot_be_empty), error(R.id.room_number_edit));
        assertFalse(save.isEnabled());
        type(R.id.room_number_edit, "210");
        assertNull(error(R.id.room_number_edit));

        // An end hour of 25 is refused, while 23 passes.
        type(R.id.accessible_hours_end, "25");
        assertEquals(activity.getString(R.string.accessible_hours_validation_error), error(R.id.accessible_hours_end));
        assertFalse(save.isEnabled());
        type(R.id.accessible_hours_end, "23");
        assertNull(error(R.id.accessible_hours_end));

        // A poll value of 0 is refused, while 12 passes.
        type(R.id.nfc_poll, "0");
        assertEquals(activity.getString(R.string.nfc_poll_validation_error), error(R.id.nfc_poll));
        assertFalse(save.isEnabled());
        type(R.id.nfc_poll, "12");
        assertNull(error(R.id.nfc_poll));

        // One non-numeric entry in the comma-separated list is enough to reject the whole list.
        type(R.id.virtual_rooms_edit, "1, 2, x, 4, 5");
        assertEquals(activity.getString(R.string.virtual_rooms_validation_errors), error(R.id.virtual_rooms_edit));
        assertFalse(save.isEnabled());
        type(R.id.virtual_rooms_edit, "1, 2, 3, 4, 6");
        assertNull(error(R.id.virtual_rooms_edit));

        // The three times are checked together, and the error shows on the open pulse field. With
        // all three at 0 they are refused; an open time of 4 makes them valid again.
        type(R.id.open_pulse_text, "0");
        type(R.id.open_time_text, "0");
        type(R.id.close_pulse_text, "0");
        assertEquals(activity.getString(R.string.open_times_validation_errors), error(R.id.open_pulse_text));
        assertFalse(save.isEnabled());
        type(R.id.open_time_text, "4");
        assertNull(error(R.id.open_pulse_text));
        // With every field valid again, save is enabled.
        assertTrue(save.isEnabled());
    }

    @Test
    public void buttonsLeadToTheLogTheCardScreenAndTheConfirmedInstall() {
        LockTestSupport.waitFor(() -> text(R.id.room_number_edit).length() > 0);
        // The log and card buttons work in read-only mode.
        click(R.id.show_access_log_button);
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccessLogActivity.class.getName(), log.getComponent().getClassName());
        click(R.id.write_card_id_button);
        assertEquals(CardIdReadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The install button is pressed in edit mode, and its confirmation dialog is accepted
        // before LockInstallActivity is started.
        click(R.id.edit_button);
        click(R.id.start_install_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockInstallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
