/*
 * Sends commands to the card either natively or wrapped as ISO 7816-4 APDUs, and reads a
 * three-frame reply. readAll builds the 0x60 command and, with secure messaging, MACs it using
 * PlusBase's session key, counter and MAC. It then sends that command and two 0xAF continuation
 * requests through sendSecure, which wraps or rebuilds the exchange according to commMode.
 * unwrapResponse checks each frame's leading status byte and strips it. StatusKey is the key type
 * for the status-word table in PlusStatusCodes.
 */
package plus;

import app.desfire.NfcContext;
import api.CardLogger;
import exceptions.ResponseException;
import java.util.Arrays;

abstract class PlusSession extends PlusBase {
    private String logTag = "AbstractPlusEV1";
    /**
     * With the defaults, Native mode and secure messaging off, sendSecure passes commands through
     * unchanged, readAll sends a bare 0x60, and unwrapResponse drops no MAC bytes.
     */
    private PlusCard.PlusMode commMode = PlusCard.PlusMode.Native;
    private boolean secureMessaging = false;

    PlusSession(NfcContext nfcContext) {
        super(nfcContext);
        PlusSetup plusSetup = new PlusSetup(context);
    }

    /**
     * Accepts frames starting with 0xAF or ACK_OK and returns the bytes after that status byte.
     * With secure messaging on, an ACK_OK frame also loses its last 8 bytes; for example, 0x90
     * followed by 10 bytes yields 2 bytes. Any other first byte throws with its ackMessages text.
     */
    private byte[] unwrapResponse(byte[] response) {
        if (response == null || response.length == 0) {
            throw new ResponseException("Incomplete response received");
        }

        int length = 0;
        if (response[0] == (byte) 0xaf) {
            length = response.length;
        } else if (response[0] == PlusStatusCodes.ACK_OK) {
            length = response.length;
            if (secureMessaging) {
                length -= 8;
            }
        }
        else {
            throw new ResponseException("Response : " + PlusStatusCodes.ackMessages.get(response[0]));
        }
        return Arrays.copyOfRange(response, 1, length);
    }

    byte[] sendSecure(byte[] command) {
        byte[] lResponse;

        if (commMode == PlusCard.PlusMode.ISO) {
            // The APDU is CLA 0x90, the native command code as INS, and P1 = P2 = 0. With data, Lc
            // is the data length and Le 0x00 is appended. So {0xAF} becomes 90 AF 00 00 00, and
            // {0x60, 0x01} becomes 90 60 00 00 01 01 00.
            byte[] cls = {(byte) 0x90, command[0], (byte) 0x00, (byte) 0x00};
            if (command.length > 1)
                lResponse = context.getTransceiver().transceive(
                        NfcContext.getFactory().concatAll(cls, new byte[]{(byte) (command.length - 1)},
                                Arrays.copyOfRange(command, 1, command.length), new byte[]{(byte) 0x00}));
            else lResponse = context.getTransceiver().transceive(
                    NfcContext.getFactory().concatAll(cls, new byte[]{(byte) 0x00}));
            // The last two bytes are the status word, so the reply must hold at least two bytes.
            byte[] status = Arrays.copyOfRange(lResponse, lResponse.length - 2, lResponse.length);
            context.getTagSession().log(CardLogger.LogLevel.DEBUG, logTag, NfcContext.getFactory().toHex(status));
            // Any other status keeps only SW2 as a one-byte frame, which unwrapResponse rejects
            // unless it is 0xAF or ACK_OK; for example, 90 00 becomes {0x00}, "Not Acknowledge 0".
            if (status[0] == (byte) 0x91 && (status[1] == (byte) 0x90 || status[1] == (byte) 0xaf)) {
                // status byte first, then the payload without the status word
                lResponse = NfcContext.getFactory().concatAll(new byte[]{status[1]},
                        Arrays.copyOfRange(lResponse, 0, lResponse.length - 2));
            } else lResponse = new byte[]{status[1]};
        } else {
            // In native mode the reply is returned as received, and unwrapResponse then treats its
            // first byte as the status.
            lResponse = context.getTransceiver().transceive(command);
        }
        return lResponse;
    }

    public byte[] readAll() {
        byte APP_LEVEL = 2;
        byte[] resp, command = {0x60};
        if (secureMessaging) {
            // The MAC input is the 0x60 code, the parameter bytes built from counter and
            // application level 2, and the session MAC, encrypted with the ECB cipher that
            // PlusBase created.
            command = NfcContext.getFactory().concatAll(command, NfcContext.getFactory().buildParams(counter, APP_LEVEL), sessionMac);
            command = cipher.encrypt(sessionKey, command);
            context.getTagSession().log(CardLogger.LogLevel.DEBUG, logTag, "CMAC:" + NfcContext.getFactory().toHex(command));
            // truncate keeps the odd-indexed bytes of the first 16, giving 8 MAC bytes that follow
            // the 0x60 code in the command actually sent.
            command = truncate(command);
            command = NfcContext.getFactory().concatAll(new byte[]{0x60}, command);
        }
        resp = sendSecure(command);
        resp = unwrapResponse(resp);
        // Two 0xAF requests fetch the following frames, and each unwrapped payload is appended in
        // order; if any frame is rejected, the whole read throws and the earlier bytes are lost.
        resp = NfcContext.getFactory().concatAll(resp, unwrapResponse(sendSecure(new byte[]{(byte) 0xAF})));
        resp = NfcContext.getFactory().concatAll(resp, unwrapResponse(sendSecure(new byte[]{(byte) 0xAF})));
        return resp;
    }


    /**
     * Value key for a two-byte status word; equals compares both bytes, and equal keys always hash
     * alike.
     */
    static final class StatusKey {
        private final byte sw1;
        private final byte sw2;

        public StatusKey(byte sw1, byte sw2) {
            this.sw1 = sw1;
            this.sw2 = sw2;
        }

        @Override
        public final boolean equals(Object o) {
            if (o == null) return false;
            StatusKey k = (StatusKey) o;
            return sw1 == k.sw1 && sw2 == k.sw2;
        }

        @Override
        public final int hashCode() {
            // For example, (0x6A, 0x82) gives 0x6A82; a negative sw1 such as 0x90 sign-extends to
            // a negative hash, which still agrees with equals.
            return (sw1 << 8) | (sw2 & 0xFF);
        }
    }

}
