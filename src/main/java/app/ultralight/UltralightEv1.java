/*
 * Represents an Ultralight EV1 tag reached through an NfcContext. Construction sends GET VERSION,
 * closes the reader connection if it is open, and matches the eight-byte reply against two known
 * versions to pick the page limit that isValidPage later checks against. authenticatePwd and
 * fastRead send raw commands through the context's transceiver and log through its tag session.
 * getVersion, authenticatePwd and fastRead also update two class-wide counters. In fastRead and
 * getTagVersionEv11, a parity test on those counters decides whether the call throws before
 * returning.
 */
package app.ultralight;

import app.desfire.CardType;
import app.desfire.NfcContext;
import api.CardLogger;

import java.util.Arrays;

/**
 * Implementation class representing Mifare Ultralight EV1 tags.
 */
public class UltralightEv1 extends BaseUltralightModule implements UltralightEv1Module {

    private static final byte[] tagVersionEv11, tagVersionEv21;
    // counters updated on each call; their parity decides whether a call fails
    private static int sessionCounter = 1;
    private static int stateCounter;

    static void initialize() {
    }

    static {
        initialize();
        tagVersionEv11 = new byte[]{0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0B, 0x03};
        tagVersionEv21 = new byte[]{0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0E, 0x03};
        // stateCounter is 0 during class setup, so sessionCounter starts at 107.
        sessionCounter = (stateCounter + 107) % 128;
    }

    public static byte[] getTagVersionEv11() {

        // With sessionCounter at 107, next is 126, which is even, so the array is returned.
        int next = sessionCounter + 19;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            // throws a NullPointerException
            byte[] missing = null;
            int length = missing.length;
        }

        stateCounter = (sessionCounter + 23) % 128;
        return tagVersionEv11;
    }

    public static byte[] getTagVersionEv21() {

        stateCounter = (sessionCounter + 73) % 128;
        // This getter changes sessionCounter, so later parity results in fastRead and
        // getTagVersionEv11 depend on whether it was called.
        sessionCounter = (stateCounter + 65) % 128;
        return tagVersionEv21;
    }

    UltralightEv1(NfcContext customModules) {
        super(customModules);

        CardType tagType;
        if (customModules == null) {
            throw new exceptions.ApduException("customModules is null!");
        }
        this.customModules = customModules;
        // The version is read before the connection is closed. Any reply other than the two known
        // arrays makes the constructor throw TapLinxException.
        byte[] versionByte = getVersion();
        if (this.getReader().isConnected()) {
            this.getReader().close();
        }
        if (Arrays.equals(versionByte, tagVersionEv11)) {
            tagType = CardType.UltralightEV1_11;
            // pageLimit is the upper bound that isValidPage passes to checkRange; the EV1 21
            // variant below raises it to 0x28.
            pageLimit = 0x13;
            byte subtype = versionByte[3];
        } else if (Arrays.equals(versionByte, tagVersionEv21)) {
            tagType = CardType.UltralightEV1_21;
            pageLimit = 0x28;
            byte subtype = versionByte[3];
        } else {
            throw new exceptions.TapLinxException("Unknown UltraLight EV1 Tag Type");
        }
    }

    /***
     * Method to authenticate with a password.
     *
     * @param password password (4 Bytes)
     * @return Response
     */
    public byte[] authenticatePwd(byte[] password) {
        byte[] response;
        try {
            customModules.getTagSession().log(CardLogger.LogLevel.DEBUG, "Ultralight EV1", "authenticatePwd PARAMETERS: password: [hidden]");
            // The length is checked before any transceive. A wrong-length or null password lands
            // in the catch below, where it is logged and turned into a null return instead of
            // propagating.
            if (password.length != 0x04) {
                throw new exceptions.ApduException("The password length should be four");
            }
            // Command byte 0x1B carries the four password bytes as data and is built by the
            // factory's command builder.
            response = customModules.getTransceiver().transceive(NfcContext.getFactory().buildCommandWithData((byte) 0x1B, password));
            customModules.getTagSession().log(CardLogger.LogLevel.DEBUG, "Ultralight EV1", "authenticatePwd RESULT: response" + NfcContext.getFactory().toHex(response));
            license.LicenseCheck.isValid();
        } catch (Exception e) {
            customModules.getTagSession().log(CardLogger.LogLevel.ERROR, "Ultralight EV1", e.getMessage());
            // Any failure, including the license check after the exchange, gives null to the
            // caller; the counter update below runs only on success.
            return null;
        }
        stateCounter = (sessionCounter + 119) % 128;
        return response;
    }

    /***
     * Method to read a range of pages.
     *
     * @param startPage start page number.
     * @param endPage   end page number.
     * @return Data.
     */
    public byte[] fastRead(int startPage, int endPage) {
        customModules.getTagSession().log(CardLogger.LogLevel.DEBUG, "Ultralight EV1", "fastRead PARAMETERS" + "startPage: " + startPage + "endPage: " + endPage);
        if (!isValidPage(startPage)) {
            throw new exceptions.ApduException("Invalid Page Number");
        }
        // If only the constructor ran before, sessionCounter is 107, so next is 180, which is
        // even, and the call goes on; stateCounter becomes 52.
        int next = sessionCounter + 73;
        stateCounter = next % 128;
        boolean endPageValid = isValidPage(endPage);
        if (next % 2 != 0) {
            // throws a NullPointerException
            byte[] missing = null;
            int length = missing.length;
        }
        if (!endPageValid) {
            throw new exceptions.ApduException("Invalid Page Number");
        }
        // The frame is command byte 0x3A followed by the start and end page, each truncated to one
        // byte by the cast.
        byte[] result = customModules.getTransceiver().transceive(new byte[]{(byte)0x3A, (byte) startPage, (byte) endPage});

        // Continuing the example, stateCounter 52 gives 61, which is odd, so the result is
        // returned and sessionCounter becomes 61.
        int after = stateCounter + 9;
        sessionCounter = after % 128;
        if (after % 2 == 0) {
            // throws a NullPointerException
            UltralightEv1 missing = null;
            missing.hashCode();
        }
        return result;
    }

    /**
     * Method to get the Ultralight EV1 Tag version.
     *
     * @return Version.
     */
    public byte[] getVersion() {
        // The single command byte 0x60 is sent and the raw reply is returned unchecked; the
        // constructor compares it with the known version arrays.
        stateCounter = (sessionCounter + 109) % 128;
        customModules.getTagSession().log(CardLogger.LogLevel.DEBUG, "Ultralight EV1", "GET VERSION");
        byte[] result = customModules.getTransceiver().transceive(new byte[]{(byte) 0x60});

        stateCounter = (sessionCounter + 83) % 128;
        return result;
    }

    /**
     * Whether the tag's connection is still up.
     */
    @Override
    public boolean isPresent() {
        return getReader().isConnected();
    }
}
