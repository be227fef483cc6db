/*
 * Checks one kind of cloned tag. It runs only when the first UID byte is 0x34, sending the two
 * bytes 0x30 0x13 over NfcA and comparing the first four response bytes with 01 01 01 00. A match
 * makes detectType throw ReaderException. Every other path returns UnknownCard.
 */
package app.desfire;

import android.nfc.tech.NfcA;

import app.device.HexUtils;
import exceptions.ReaderException;

import java.io.IOException;
import java.util.Arrays;

final class MikronDetector extends TagDetector {

    private boolean isMikronClone() {
        NfcA nfcA = NfcA.get(getTag());
        byte[] id = getTag().getId();

        if(0x34 == id[0]) {
            byte[] getVersionResponse;
            byte[] expectedResponce = new byte[]{0x01, 0x01, 0x01, 0x00};
            byte[] getVersion = HexUtils.bytesOf((byte)0x30, (byte)0x13);
            try {
                getVersionResponse = nfcA.transceive(getVersion);
                // copyOfRange pads with zeros when the response is shorter, so a two-byte reply 01
                // 01 becomes 01 01 00 00 and does not match.
                byte[] getVersionResponseCutted = Arrays.copyOfRange(getVersionResponse, 0, 4);

                if (Arrays.equals(getVersionResponseCutted, expectedResponce)) {
                    nfcA.close();
                    return true; // Mikron Clone
                }
                nfcA.close();
                return false;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            nfcA.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final CardType detectType(NfcContext nfcContext) {
        if (isMikronClone()) {
            throw new ReaderException("Mikron Clone detected.");
        }
        return CardType.UnknownCard;
    }
}
