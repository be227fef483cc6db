/*
 * Decides whether a card answers the read-all command with the expected layout, behind a lazily
 * created shared instance that requires registration. isPlusEv1 builds a PlusReader on the
 * context, runs its three-frame readAll and checks the combined bytes.
 */
package plus;

import app.desfire.NfcContext;
import api.CardLogger;
import exceptions.TapLinxException;
import license.LicenseCheck;

public class PlusFactory {
    private static PlusFactory plusFactory;

    public static PlusFactory getInstance() {
        if (!LicenseCheck.isRegistered()) {
            throw new TapLinxException("TapLinX registration failed after Free Trail. Provide Valid License Key");
        }
        if (plusFactory == null) {
            plusFactory = new PlusFactory();
        }
        return plusFactory;
    }

    public boolean isPlusEv1(NfcContext nfcContext) {
        PlusSession tagPlusEv1 = new PlusReader(nfcContext);
        try {
            byte[] bytes = tagPlusEv1.readAll();
            // The combined payload must be exactly 28 bytes, with 0x04 at index 0, 0x02 at index 1
            // and 0x11 at index 3; index 2 is not checked.
            if (bytes == null || bytes.length != 28 || bytes[0] != (byte) 0x04 || bytes[1] != (byte) 0x02 || bytes[3] != (byte) 0x11) {
                return false;
            }
        } catch (TapLinxException e) {
            // Write log
            nfcContext.getTagSession().log(CardLogger.LogLevel.DEBUG, "PlusFactory", " card is not plus Ev1 ");
            // Any library exception during the exchange, such as a rejected status byte, is logged
            // at debug level and counts as a negative answer.
            return false;
        }
        return true;

    }

}
