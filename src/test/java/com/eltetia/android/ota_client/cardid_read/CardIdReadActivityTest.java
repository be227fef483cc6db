/*
 * Feeds CardIdReadActivity NFC tag intents that carry only a UID. A 4-byte UID is refused with a
 * toast, while a 7-byte one opens the date picker. The presenter then takes a start date, an end
 * date and a card index, writes the access window to the StandInLock and finishes the activity.
 * The second test runs the full lifecycle on a phone without NFC hardware and passes if nothing
 * throws.
 */
package com.eltetia.android.ota_client.cardid_read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.eltetia.android.ota_client.LockTestSupport;
import com.eltetia.secure.otaclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CardIdReadActivityTest {

    private static Intent tag(byte[] uid) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, uid);
    }

    @Test
    public void aSevenByteCardGetsItsAccessWindowWrittenAndOthersAreRefused() throws Exception {
        LockTestSupport support = new LockTestSupport();
        support.connector();
        // Reports NFC as present, so the activity does not treat the phone as lacking it.
        shadowOf(support.app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        ActivityController<CardIdReadActivity> controller = Robolectric.buildActivity(CardIdReadActivity.class,
                CardIdReadActivity.newIntent(support.app, support.lockItem())).setup();
        CardIdReadActivity activity = controller.get();

        // newIntent delivers the tag to the activity that is already running.
        controller.newIntent(tag(new byte[]{1, 2, 3, 4}));
        assertEquals(activity.getString(R.string.incompatible_card), ShadowToast.getTextOfLatestToast());

        controller.newIntent(tag(new byte[]{4, 1, 2, 3, 4, 5, 6}));
        // The date picker fragment is added through the main looper, so the looper runs before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("date-picker"));

        CardIdReadPresenter presenter = activity.getPresenter();
        presenter.setStartDate(new Date(1_800_000_000_000L));
        // The end is exactly one day after the start: 1_800_086_400_000 − 1_800_000_000_000 =
        // 86,400,000 ms.
        presenter.setEndDate(new Date(1_800_086_400_000L));
        presenter.setCardIndex("9");
        // The second index replaces the first: only slot 3 is written, and the map holds one
        // window.
        presenter.setCardIndex("3");
        LockTestSupport.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.card_info_written_successfully), ShadowToast.getTextOfLatestToast());
        byte[] window = support.lock.accessWindows.get(3);
        // The written window's second byte is 4, the same as the card UID's first byte.
        assertEquals(4, window[1]);
        assertTrue(support.lock.accessWindows.size() == 1);
    }

    @Test
    public void aPhoneWithoutNfcOpensAndLeavesTheScreen() throws Exception {
        LockTestSupport support = new LockTestSupport();
        support.connector();
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Robolectric.buildActivity(CardIdReadActivity.class, CardIdReadActivity.newIntent(support.app, support.lockItem()))
                .setup().pause().stop().destroy();
    }
}
