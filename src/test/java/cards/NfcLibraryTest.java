/*
 * Robolectric tests of the NFC library, with StandInCard shadowing the card. Without a licence,
 * every factory getInstance must throw and the tag wrappers must return null. The transport must
 * relay frames to StandInCard and report a lost tag once the card leaves the field.
 * isMifareClassic must tell tags apart by SAK and technology list. The library log must end at
 * 1500 entries with the newest event last.
 */
package cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Bundle;

import com.eltetia.android.ota_client.standin.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import app.desfire.NfcAReader;
import app.desfire.NfcContext;
import app.desfire.TagTransceiver;
import app.desfire.session.CardFactory;
import app.device.Logger;
import app.ultralight.UltralightEv1Factory;
import c.f.a.mifare.MifareClassicEV1Tag;
import c.f.a.mifare.MifareClassicTag;
import exceptions.TapLinxException;
import factory.ProviderFactory;
import plus.PlusFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInCard.class)
public class NfcLibraryTest {
    /**
     * The default seven-byte UID, which the transport is later expected to report.
     */
    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    private static Tag tag(short sak, int... techs) {
        return tag(UID, sak, techs);
    }

    private static Tag tag(byte[] uid, short sak, int... techs) {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, sak);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        Bundle[] extras = new Bundle[techs.length];
        for (int i = 0; i < techs.length; i++) {
            // Technology 1 gets the NfcA extras with SAK and ATQA; any other gets an empty bundle.
            // 1 and 8 are Tag's codes for NfcA and MifareClassic.
            extras[i] = techs[i] == 1 ? nfcA : new Bundle();
        }
        return Tag.createMockTag(uid, techs, extras, 1L);
    }

    /**
     * Passes only if the call throws TapLinxException whose message mentions License Key;
     * returning normally fails the test.
     */
    private static void assertRefused(Runnable entryPoint) {
        try {
            entryPoint.run();
            fail("the licence check let it pass");
        } catch (TapLinxException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("License Key"));
        }
    }

    @Test
    public void everyEntryPointIsRefusedWithoutALicence() {
        // Each static getInstance is checked on its own.
        assertRefused(CardTypeDetector::getInstance);
        assertRefused(CardFactory::getInstance);
        assertRefused(PlusFactory::getInstance);
        assertRefused(UltralightEv1Factory::getInstance);
        assertRefused(ProviderFactory::getInstance);
        Tag classic = tag((short) 0x08, 1, 8);
        // The tag wrappers return null instead of throwing.
        assertNull(MifareClassicTag.createTag(classic));
        assertNull(MifareClassicEV1Tag.createTag(classic));
    }

    @Test
    public void theTransportExchangesFramesUntilTheTagIsLost() {
        StandInCard.inField = true;
        // The read 30 04 must return memory from index 16 first, so its first byte is 0x42.
        StandInCard.memory[16] = 0x42;
        NfcContext context = new NfcContext();
        context.setTransceiver(new TagTransceiver(new NfcAReader(NfcA.get(tag((short) 0x00, 1)))));
        // a reader for another card leaves the first reader on its own tag
        new NfcAReader(NfcA.get(tag(new byte[]{0x01, 0x02, 0x03, 0x04}, (short) 0x00, 1)));

        // Command 60 is answered with StandInCard.VERSION.
        assertArrayEquals(StandInCard.VERSION, context.getTransceiver().transceive(new byte[]{0x60}));
        assertEquals(0x42, context.getTransceiver().transceive(new byte[]{0x30, 0x04})[0]);
        // The connection keeps the first tag's UID, even after a reader was made for the four-byte
        // one.
        assertArrayEquals(UID, context.getTransceiver().getConnection().getTransport().uid);

        // Taking the card out of the field makes the next frame throw with the message Tag was
        // lost.
        StandInCard.inField = false;
        try {
            context.getTransceiver().transceive(new byte[]{0x60});
            fail("a lost tag must be reported");
        } catch (TapLinxException expected) {
            assertEquals("Tag was lost.", expected.getMessage());
        }
    }

    @Test
    public void isMifareClassicTellsAClassicTagFromAnother() {
        assertTrue(MifareClassicTag.isMifareClassic(tag((short) 0x08, 1, 8)));
        assertFalse(MifareClassicTag.isMifareClassic(tag((short) 0x00, 1)));
        // null gives false, not an exception.
        assertFalse(MifareClassicTag.isMifareClassic(null));
    }

    @Test
    public void theLibraryLogKeepsOnlyItsNewestEvents() throws Exception {
        for (int i = 0; i < 600; i++) {
            Logger.logEvent("tag", "event " + i);
        }
        // The log is a private static field, so reflection reads it.
        Field field = Logger.class.getDeclaredField("log");
        field.setAccessible(true);
        List<?> log = (List<?>) field.get(null);
        // After 600 events the list must hold exactly 1500 entries, with the newest event text
        // last.
        assertEquals(1500, log.size());
        assertEquals("event 599", log.get(log.size() - 1));
    }
}
