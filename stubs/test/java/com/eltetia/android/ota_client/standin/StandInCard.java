package com.eltetia.android.ota_client.standin;

import android.nfc.TagLostException;
import android.nfc.tech.NfcA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for an NFC-A card (a device that can't be had here), as a Robolectric shadow of NfcA:
 * an NTAG213-like memory of 4-byte pages that answers GET_VERSION (0x60) and READ (0x30, four
 * pages), NAKs anything else, and reports the tag lost once it is taken away.
 */
@Implements(NfcA.class)
public class StandInCard extends ShadowBasicTagTechnology {
    public static final byte[] VERSION = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03};
    /** The card's pages; page n is bytes 4n..4n+3. */
    public static byte[] memory = new byte[180];
    public static boolean inField = true;

    private boolean connected;

    @Implementation
    protected void connect() throws IOException {
        if (!inField) {
            throw new TagLostException();
        }
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    /**
     * The timeout is ignored, whereas the real NfcA applies it to transceive.
     */
    @Implementation
    protected void setTimeout(int timeout) {
    }

    @Implementation
    protected int getMaxTransceiveLength() {
        // This is a fixed value, while the real NfcA reports the limit of the device's NFC
        // controller.
        return 253;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!inField || !connected) {
            throw new TagLostException("Tag was lost.");
        }
        switch (data[0]) {
            case 0x60:
                return VERSION.clone();
            case 0x30:
                int start = (data[1] & 0xFF) * 4;
                return Arrays.copyOfRange(memory, start, start + 16);
            default:
                return new byte[]{0x00};
        }
    }
}
