/*
 * Drives LockListActivity through first start and scanning. The first test clears the saved
 * preferences so the terms dialog and the key form appear, then checks that saving needs both a
 * phone and a well-formed key. The second accepts the terms up front and lets the activity scan.
 * It then advertises two devices and checks that only the one with the expected signature is
 * listed, and that choosing it starts LockDetailsActivity with the lock as an extra.
 */
package com.eltetia.android.ota_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.eltetia.android.ota_client.lock_details.LockDetailsActivity;
import com.eltetia.android.ota_client.standin.StandInLock;
import com.eltetia.secure.otaclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockListActivityTest {

    @Test
    public void firstStartRefusesAnEmptyKeyAndSavesAGoodOne() throws Exception {
        LockTestSupport support = new LockTestSupport();
        // Wipes the key and phone that the LockTestSupport constructor saved, so the activity
        // starts as on first use and the terms dialog comes up.
        OtaPrefs.clearPrefs(support.app);
        // The key is issued before the activity starts, so the lock already knows the key the form
        // receives later.
        String key = support.lock.issueKey(LockTestSupport.SIGNATURE);
        LockListActivity activity = Robolectric.buildActivity(LockListActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog click posted to the main looper before the preference is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(OtaPrefs.isTermsAccepted(activity));

        ((EditText) activity.findViewById(R.id.phone_input)).setText(LockTestSupport.PHONE);
        activity.findViewById(R.id.save_key_button).performClick();
        assertEquals(activity.getString(R.string.phone_and_key_needed), ShadowToast.getTextOfLatestToast());
        assertFalse(OtaPrefs.hasKey(activity));

        ((EditText) activity.findViewById(R.id.key_input)).setText("C0FFEE");
        activity.findViewById(R.id.save_key_button).performClick();
        // A second toast with the same message shows that the malformed key was refused as well,
        // not saved.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.phone_and_key_needed), ShadowToast.getTextOfLatestToast());
        assertFalse(OtaPrefs.hasKey(activity));

        ((EditText) activity.findViewById(R.id.key_input)).setText(key);
        ((EditText) activity.findViewById(R.id.hotel_chain_input)).setText("7");
        activity.findViewById(R.id.save_key_button).performClick();
        // Only the part of the issued key after its first 14 characters is stored.
        assertEquals(key.substring(14), OtaPrefs.getKey(activity));
        assertTrue(OtaApp.getBleConnector(activity) != null);
    }

    @Test
    public void listsTheMatchingLockAndOpensTheChosenScreen() throws Exception {
        LockTestSupport support = new LockTestSupport();
        OtaPrefs.acceptTerms(support.app);
        ActivityController<LockListActivity> controller = Robolectric.buildActivity(LockListActivity.class).setup();
        LockListActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lock_list);
        // The test waits until the scan is running, so both advertisements reach the activity's
        // scanner.
        LockTestSupport.waitFor(StandInLock::isScanning);
        support.lock.advertise(new byte[]{1, 2, 3, 4, 5, 6}, -80);
        support.lock.advertise(LockTestSupport.SIGNATURE, -61);
        // The device with the other signature is left out, so the list settles at one entry.
        LockTestSupport.waitFor(() -> list.getCount() == 1);
        // Each row shows the MAC, the signal strength and the lock state, separated by two spaces.
        assertEquals(LockTestSupport.LOCK_MAC + "  -61 dBm  CLOSED", list.getItemAtPosition(0));

        shadowOf(list).performItemClick(0);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser dialog leads to the details screen.
        shadowOf(chooser.getListView()).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(LockTestSupport.LOCK_MAC, ((Lock) started.getParcelableExtra("LOCK")).getMacAddress());
        controller.pause();
    }
}
