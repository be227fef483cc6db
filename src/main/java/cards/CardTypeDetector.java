/*
 * Classifies a tag into a CardType from two bytes of its UID, behind a lazily created shared
 * instance that requires registration. detect reads the UID through the context's transceiver,
 * connection and transport, logs it, and maps it.
 */
package cards;

import app.desfire.CardType;
import app.desfire.NfcContext;
import api.CardLogger;
import exceptions.TapLinxException;
import license.LicenseCheck;

public class CardTypeDetector {
    private static CardTypeDetector tagDetector;

    CardTypeDetector() {
    }

    public static CardTypeDetector getInstance() {
        // Registration is checked on every call, not only the first, so an unregistered state
        // throws even after the instance exists.
        if (!LicenseCheck.isRegistered()) {
            throw new TapLinxException("TapLinX registration failed after Free Trail. Provide Valid License Key");
        }
        if (tagDetector == null) {
            tagDetector = new CardTypeDetector();
        }
        return tagDetector;
    }

    private static CardType detectCardType(NfcContext nfcContext) {
        boolean isX;
        boolean isX2;

        byte[] id = nfcContext.getTransceiver().getConnection().getTransport().uid;

        if (id.length <= 4) return CardType.UnknownCard;
        nfcContext.getTagSession().log(CardLogger.LogLevel.DEBUG, "ID: =", NfcContext.getFactory().formatLog(id, "rawCmd: cmd=0x", " "));
        // Bit 0x10 of UID byte 4 sets isX and bit 0x08 sets isX2; for example, byte 4 = 0x18 sets
        // both, and 0x10 sets only isX.
        isX = (id[4] & (byte) 0x10) != 0;
        nfcContext.getTagSession().log(CardLogger.LogLevel.DEBUG, "isX  =", " " + String.valueOf(isX));
        isX2 = (id[4] & (byte) 0x08) != 0;
        nfcContext.getTagSession().log(CardLogger.LogLevel.DEBUG, "isX2  =", " " + String.valueOf(isX2));
        // Byte 5 selects the family. With 0x01, both flags give ICodeDNA, only isX gives
        // ICodeSLIX, only isX2 gives ICodeSLIX2, and neither gives ICodeSLI. With 0x02 and 0x03
        // only isX is consulted. Any other value yields UnknownCard.
        switch (id[5]) {
            case 0x01:
                //check for X and X2
                if (isX && isX2) return CardType.ICodeDNA;
                else if (isX && !isX2) return CardType.ICodeSLIX;
                else if (isX2 && !isX) return CardType.ICodeSLIX2;
                else return CardType.ICodeSLI;

            case 0x02:
                if (isX) return CardType.ICodeSLIXS;
                else return CardType.ICodeSLIS;


            case 0x03:
                if (isX) return CardType.ICodeSLIXL;
                else return CardType.ICodeSLIL;

            default:
                return CardType.UnknownCard;


        }
    }

    public CardType detect(NfcContext nfcContext) {
        return detectCardType(nfcContext);
    }
}
