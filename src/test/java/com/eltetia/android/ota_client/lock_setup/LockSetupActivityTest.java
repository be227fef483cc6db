/*
 * Robolectric tests drive LockSetupActivity against the lock that LockTestSupport exposes. setUp
 * prepares the support, calls connector(), clears OtaPrefs.currentPhone and launches the screen
 * for the support's lock item, so each test starts with no staged room. Typing a door number
 * stages a hex room string in OtaPrefs.currentPhone. Submit writes that room to the lock, and
 * HostCardKeyCardService hands the same string out in answer to an NFC SELECT. After each UI
 * action the tests idle the main looper, so posted work has run before they read the lock's first
 * property block, dialogs or started intents.
 */
package com.eltetia.android.ota_client.lock_setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.widget.EditText;

import com.eltetia.android.ota_client.HostCardKeyCardService;
import com.eltetia.android.ota_client.LockTestSupport;
import com.eltetia.android.ota_client.OtaPrefs;
import com.eltetia.android.ota_client.lock_details.LockDetailsActivity;
import com.eltetia.secure.otaclient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ble.hex.HexUtil;

@RunWith(RobolectricTestRunner.class)
public class LockSetupActivityTest {
    private LockTestSupport support;
    private ActivityController<LockSetupActivity> controller;
    private LockSetupActivity activity;

    @Before
    public void setUp() throws Exception {
        support = new LockTestSupport();
        support.connector();
        // The field is static, so it is cleared here to keep a room staged by an earlier test out
        // of the assertions on currentPhone.
        OtaPrefs.currentPhone = null;
        controller = Robolectric.buildActivity(LockSetupActivity.class,
                LockSetupActivity.createIntent(support.app, support.lockItem())).setup();
        activity = controller.get();
    }

    /**
     * Idling runs whatever the text change posted to the main thread, so the derived fields and
     * the staged room are in place before the caller asserts.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlainDoorDerivesItsFloorAndSubmitWritesTheRoom() {
        type(R.id.door_number_input, "305");
        // The floor field is filled from the door number alone: 305 yields 3.
        assertEquals("3", ((EditText) activity.findViewById(R.id.floor_number_input)).getText().toString());
        // idHigh 7, idLow 9 from the saved key, building 1, floor 3, door 305
        assertEquals("070901030131" + "00000000000000000000", OtaPrefs.currentPhone);

        activity.findViewById(R.id.submit_button).performClick();
        // Submit completes asynchronously, so the lock block is read only once the screen has
        // finished.
        LockTestSupport.waitFor(activity::isFinishing);
        // first[5] holds the floor, and first[6..7] hold the door as a big-endian 16-bit value:
        // 305 is 0x0131, which also appears as 0131 in the staged string.
        assertEquals(3, support.lock.first[5]);
        assertEquals(305, ((support.lock.first[6] & 0xFF) << 8) | (support.lock.first[7] & 0xFF));
        // A successful write goes on to the details screen.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockDetailsActivity.class.getName(), details.getComponent().getClassName());
    }

    @Test
    public void submitWithoutAutomaticTimeShowsTheClockDialogAndStartsOverFromSettings() {
        // With automatic time off, the activity treats the phone clock as not accurate.
        android.provider.Settings.Global.putInt(support.app.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 0);
        type(R.id.door_number_input, "305");
        activity.findViewById(R.id.submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.clock_is_not_accurate_message),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The floor is still the lock's previous value, so the room was not written while the
        // clock was in doubt.
        assertEquals(2, support.lock.first[5]);

        // settings keeps the screen, and coming back with automatic time writes the lock's clock
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // The positive button opened the date settings rather than closing the screen.
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        android.provider.Settings.Global.putInt(support.app.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 1);
        // This lifecycle round simulates the user coming back from settings, and it is where the
        // activity checks AUTO_TIME again.
        controller.pause().stop().restart().resume();
        // A non-zero clock shows that the lock's clock was written once automatic time was on.
        LockTestSupport.waitFor(() -> support.lock.clockSeconds > 0);
    }

    @Test
    public void aTypedDoorOutsideItsRangeShowsTheErrorAndDisablesSubmit() {
        ((com.eltetia.android.ota_client.SimpleSpinner) activity.findViewById(R.id.door_type_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.door_number_input, "300");
        EditText door = activity.findViewById(R.id.door_number_input);
        assertEquals(activity.getString(R.string.door_number_validation_error_within_range), door.getError());
        assertFalse(activity.findViewById(R.id.submit_button).isEnabled());
    }

    @Test
    public void theKeyCardServiceHandsOverTheStagedRoomAndClosesTheScreen() throws Exception {
        HostCardKeyCardService service = Robolectric.setupService(HostCardKeyCardService.class);
        // Android hands the service a SELECT of the AID that apduservice.xml registers
        XmlResourceParser xml = activity.getResources().getXml(R.xml.apduservice);
        // This walks to the first aid-filter tag, whose android:name attribute holds the
        // registered AID in hex.
        while (!"aid-filter".equals(xml.getName())) {
            xml.next();
        }
        String aid = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
        // SELECT by name: CLA 00, INS A4, P1 04, P2 00, then Lc, which is the AID's byte count
        // (two hex characters per byte), then the AID. For example, a 14-character AID gives Lc
        // 07.
        byte[] keyCommand = HexUtil.fromHex("00A40400" + String.format("%02X", aid.length() / 2) + aid);
        String key = OtaPrefs.getKey(support.app);

        String answer = HexUtil.toHex(service.processCommandApdu(keyCommand, null));
        // With nothing staged, the answer is a fixed prefix followed by the saved key, and it ends
        // in the ISO 7816 success word 9000.
        assertTrue(answer.startsWith("4B4559" + key) && answer.endsWith("9000"));

        type(R.id.door_number_input, "305");
        String staged = OtaPrefs.currentPhone;
        answer = HexUtil.toHex(service.processCommandApdu(keyCommand, null));
        // Once a room is staged, the prefix changes and the staged string follows the key.
        assertTrue(answer.startsWith("494E53" + key + staged) && answer.endsWith("9000"));
        assertEquals("9000", HexUtil.toHex(service.processCommandApdu(HexUtil.fromHex("00AC000002900000"), null)));
        // A SELECT that announces seven bytes but carries none gets an error status instead of
        // 9000.
        assertEquals("6F00", HexUtil.toHex(service.processCommandApdu(HexUtil.fromHex("00A4040007"), null)));

        // 0 is HostApduService.DEACTIVATION_LINK_LOSS, which means the reader went away.
        service.onDeactivated(0);
        // Advancing the looper clock by three seconds lets the delayed close run. That close both
        // finishes the screen and clears the staged room.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
        assertNull(OtaPrefs.currentPhone);
    }
}
