/*
 * Identifies tags from the reply to command 0x60. An exact 8-byte reply starting 0x00 is matched
 * against fixed version tables, and its byte 2 (0x03 or 0x04) chooses which tables are searched. A
 * failed command or any other non-null reply goes to detectUltralight. That method reconnects and
 * sends command 0x1A, then falls back to command 0x30 with argument 0x20 and finally to the NfcA
 * SAK to choose among older types.
 */
package app.desfire;

import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;

import api.CardChannel;
import app.ultralight.UltralightC;
import app.ultralight.UltralightEv1;
import exceptions.TapLinxException;
import factory.ProviderFactory;

import java.util.Arrays;

final class UltralightDetector extends TagDetector {
    // Tells Ultralight, Ultralight C and NTag203 apart when the version command is not answered
    private CardType detectUltralight(NfcContext nfcContext) {
        byte[] bytes = null;
        byte[] response;
        CardChannel transceiver = nfcContext.getTransceiver();
        try {
            // The link is closed and reopened before command 0x1A, so it runs on a fresh
            // connection after the failed or unexpected version exchange.
            if (nfcContext.getTransceiver().getConnection().isConnected())
                nfcContext.getTransceiver().getConnection().close();
            if (!nfcContext.getTransceiver().getConnection().isConnected())
                nfcContext.getTransceiver().getConnection().connect();
            response = transceiver.transceive(NfcContext.getFactory().buildCommand((byte) 0x1A, (byte) 0x00));

        } catch (TapLinxException ex) {
            // When 0x1A fails, a reply of two or more bytes to 0x30/0x20 gives the NTag203X type;
            // this path sends that command without reconnecting.
            try {
                bytes = transceiver.transceive(NfcContext.getFactory().buildCommand((byte) 0x30, (byte) 0x20));
            }catch (TapLinxException ex1) {}

            if(bytes!=null && bytes.length>=2)
                return CardType.NTag203X;

            NfcA nfca = NfcA.get(getTag());
            // With no such reply, a SAK of 0 gives Ultralight and any other SAK gives UnknownCard.
            if (nfca.getSak() == 0)
                return CardType.Ultralight;
            return CardType.UnknownCard;
        }

        // A first reply byte of 0x00 takes the same 0x30/0x20 and SAK fallback as a failure, but
        // reconnects before sending.
        if (response[0] == 0x00) {
            try {
                if (nfcContext.getTransceiver().getConnection().isConnected())
                    nfcContext.getTransceiver().getConnection().close();
                if (!nfcContext.getTransceiver().getConnection().isConnected())
                    nfcContext.getTransceiver().getConnection().connect();
                bytes = transceiver.transceive(NfcContext.getFactory().buildCommand((byte) 0x30, (byte) 0x20));
            } catch (TapLinxException ex) {
            }

            if(bytes!=null && bytes.length>=2)
                return CardType.NTag203X;

            NfcA nfca = NfcA.get(getTag());
            if (nfca.getSak() == 0)
                return CardType.Ultralight;
            return CardType.UnknownCard;
        }
        else if (response != null) {
            // Only a reply of exactly 9 bytes starting 0xAF counts: 0xAF followed by 8 bytes gives
            // the C type, and any other length gives UnknownCard.
            if (response.length == 9 && response[0] == (byte) 0xAF)
                return CardType.UltralightC;
            return CardType.UnknownCard;
        }
        return CardType.UnknownCard;
    }

    @Override
    public final CardType detectType(NfcContext nfcContext) {

        ProviderFactory.getInstance();
        byte[] response;
        try {
            // A transport failure here goes straight to the fallback path rather than returning
            // UnknownCard.
            response = nfcContext.getTransceiver().transceive(NfcContext.getFactory().buildCommandVarargs((byte) 0x60));
        } catch (TapLinxException ex) {
            return detectUltralight(nfcContext);
        }
        // A non-null reply that is not 8 bytes long, or that does not start with 0x00, also takes
        // the fallback. An 8-byte 0x00 reply whose byte 2 is neither 0x03 nor 0x04 skips both
        // branches and ends as UnknownCard.
        if (response != null && response.length == 8 && response[0] == 0x00) {
            if (response[2] == 0x03) {
                // The tag must also expose MifareUltralight technology; without it, even a
                // matching reply gives UnknownCard.
                MifareUltralight mifareUltralight = MifareUltralight.get(getTag());
                if (mifareUltralight == null)
                    return CardType.UnknownCard;

                // Each test needs full equality of all 8 bytes, so a reply differing only in its
                // last byte matches none of these and gives UnknownCard.
                if (Arrays.equals(response, UltralightEv1.getTagVersionEv11()))
                    return CardType.UltralightEV1_11;
                else if (Arrays.equals(response,UltralightEv1.getTagVersionEv21()))
                    return CardType.UltralightEV1_21;
                else if (Arrays.equals(response,UltralightC.getTagVersionC1()) || Arrays.equals(response,UltralightC.getTagVersionC2()))
                    return CardType.UltralightNano_40;
                else if (Arrays.equals(response,UltralightC.getTagVersionC3()) || Arrays.equals(response,UltralightC.getTagVersionC4()))
                    return CardType.UltralightNano_48;
                else
                    return CardType.UnknownCard;
            } else if (response[2] == 0x04) {
                // Tables are tried in order and the first match wins; if none matches, type stays
                // UnknownCard.
                CardType type = CardType.UnknownCard;
                // The chain ends with a prefix test: for the 210u entries only the reply's first 7
                // of its 8 bytes are compared with the first 7 of each of four tables, so the last
                // byte is ignored. The tag-tamper table is tried only after that.
                if (Arrays.equals(response, NtagVersions.NTAG210_VERSION))
                    type = CardType.NTag210;
                else if (Arrays.equals(response, NtagVersions.NTAG212_VERSION))
                    type = CardType.NTag212;
                else if (Arrays.equals(response, NtagVersions.NTAG213_VERSION))
                    type = CardType.NTag213;
                else if (Arrays.equals(response, NtagVersions.NTAG215_VERSION))
                    type = CardType.NTag215;
                else if (Arrays.equals(response, NtagVersions.NTAG216_VERSION))
                    type = CardType.NTag216;
                else if (Arrays.equals(response, NtagVersions.NTAG213F_VERSION))
                    type = CardType.NTag213F;
                else if (Arrays.equals(response, NtagVersions.NTAG216F_VERSION_A) || Arrays.equals(response, NtagVersions.NTAG216F_VERSION_B))
                    type = CardType.NTag216F;
                else if (Arrays.equals(response, NtagVersions.NTAG_I2C1K_VERSION_A) || Arrays.equals(response, NtagVersions.NTAG_I2C1K_VERSION_B))
                    type = CardType.NTagI2C1K;
                else if (Arrays.equals(response, NtagVersions.NTAG_I2C2K_VERSION))
                    type = CardType.NTagI2C2K;
                else if (Arrays.equals(response, NtagVersions.NTAG_I2C_PLUS1K_VERSION))
                    type = CardType.NTagI2CPlus1K;
                else if (Arrays.equals(response, NtagVersions.NTAG_I2C_PLUS2K_VERSION))
                    type = CardType.NTagI2CPlus2K;
                else if (Arrays.equals(Arrays.copyOfRange(response, 0, response.length-1), Arrays.copyOfRange(NtagVersions.NTAG210U_VERSION_A, 0, 7)) ||
                         Arrays.equals(Arrays.copyOfRange(response, 0, response.length-1), Arrays.copyOfRange(NtagVersions.NTAG210U_VERSION_B, 0, 7)) ||
                         Arrays.equals(Arrays.copyOfRange(response, 0, response.length-1), Arrays.copyOfRange(NtagVersions.NTAG210U_VERSION_C, 0, 7)) ||
                         Arrays.equals(Arrays.copyOfRange(response, 0, response.length-1), Arrays.copyOfRange(NtagVersions.NTAG210U_VERSION_D, 0, 7)) )



                    type = CardType.NTag210u;

                else if (Arrays.equals(response, NtagVersions.NTAG213_TAG_TAMPER_VERSION)) {
                    // Reached only when every earlier table, including the 7-byte prefix tests,
                    // failed to match.
                    type = CardType.NTag213TagTamper;

                }

                // Returns directly, so an unmatched reply in this family never reaches the
                // fallback path.
                return type;
            }
        } else if (response != null)
            return detectUltralight(nfcContext);

        // Reached for a null reply, or for an 8-byte 0x00 reply whose byte 2 selected neither
        // branch.
        return CardType.UnknownCard;
    }
}
