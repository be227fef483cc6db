package com.eltetia.android.ota_client.lock_details;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.eltetia.android.ota_client.LockTestSupport;
import com.eltetia.secure.otaclient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        LockTestSupport.waitFor(() -> text(R.id.room_number_edit).length() > 0);
        assertEquals(LockTestSupport.LOCK_MAC, text(R.id.lock_mac));
        assertEquals("204", text(R.id.room_number_edit));
        assertEquals("2", text(R.id.floor_number_edit));
        assertEquals("9", text(R.id.hotel_number_edit));
        assertEquals("300", text(R.id.open_pulse_text));
        assertEquals("10", text(R.id.nfc_poll));
        assertEquals("6", text(R.id.accessible_hours_start));
        assertEquals("1, 2, 3, 4, 5", text(R.id.virtual_rooms_edit));
    }

    @Test
    public void theOpenButtonOpensTheLock() {
        LockTestSupport.waitFor(() -> text(R.id.room_number_edit).length() > 0);
        activity.findViewById(R.id.open_lock_button).performClick();
        LockTestSupport.waitFor(() -> support.lock.opened == 1 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.lock_opened), ShadowToast.getTextOfLatestToast());
    }
}
