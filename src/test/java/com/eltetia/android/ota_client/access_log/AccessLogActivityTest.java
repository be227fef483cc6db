/*
 * Checks AccessLogActivity's paging against the StandInLock's log, and LogEntry.parse on one raw
 * entry. The log is read eight entries at a time. With 12 passed to createIntent, the first page
 * shows 8 and one click on load more adds the remaining 4.
 */
package com.eltetia.android.ota_client.access_log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.eltetia.android.ota_client.LockTestSupport;
import com.eltetia.secure.otaclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessLogActivityTest {

    @Test
    public void readsTheLogInPagesOfEight() throws Exception {
        LockTestSupport support = new LockTestSupport();
        // The activity gets its connector through OtaApp, so the connector has to be registered
        // before the activity is built.
        support.connector();
        AccessLogActivity activity = Robolectric.buildActivity(AccessLogActivity.class,
                AccessLogActivity.createIntent(support.app, support.lockItem(), 12)).setup().get();
        RecyclerView list = activity.findViewById(R.id.access_log_list);
        LockTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 8);

        activity.findViewById(R.id.load_more_button).performClick();
        LockTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 12);

        // nothing older is left: the button comes back all the same
        View loadMore = activity.findViewById(R.id.load_more_button);
        LockTestSupport.waitFor(loadMore::isEnabled);
        // A click disables the button while a page loads; here nothing is added and the button
        // turns enabled again.
        loadMore.performClick();
        assertFalse(loadMore.isEnabled());
        LockTestSupport.waitFor(loadMore::isEnabled);
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void parsesIndexKeyDateAndStatus() {
        byte[] entry = {0x01, 0x02, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x00, 0x00, 0x00, 0x3C, 0x4B, 0x7F};
        LogEntry parsed = LogEntry.parse(entry);
        // The first two bytes give the index big-endian: 0x01 0x02 is 1 × 256 + 2 = 258. The next
        // eight bytes come back as the hex key.
        assertEquals(258, parsed.getIndex());
        assertEquals("0A0B0C0D0E0F1011", parsed.getKey());
        // Bytes 0x00 0x00 0x00 0x3C are 60 seconds, which are added to the offset 1483228800 and
        // turned into milliseconds.
        assertEquals((60 + 1483228800L) * 1000, parsed.getDate());
        assertEquals(LogEntry.Status.NFC_OPEN_OK, parsed.getStatus());
    }
}
