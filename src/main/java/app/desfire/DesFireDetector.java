/*
 * Classifies a card from the reply to a version query. The query runs first in the card object's
 * default mode, and on failure or a too-short reply again in ISO mode. A reply of at least 28
 * bytes that starts with 0x04 is then matched on bytes 1 to 3 to a card type. An empty or missing
 * reply falls back to CardFactory.detectCard, which chooses between one further type and
 * UnknownCard.
 */
package app.desfire;

import app.desfire.session.CardFactory;
import app.desfire.session.DesfireCard;
import exceptions.CardException;

final class DesFireDetector extends TagDetector {

    @Override
    public final CardType detectType(NfcContext nfcContext) {
        DesfireCard audit = CardFactory.getInstance().createCard(nfcContext);
        byte[] versionInfo = null;
        try
        {
            versionInfo = audit.getVersion();
        }
        catch (CardException ex)
        {
            // A CardException in the default mode switches the card object to ISO framing and
            // retries once; a second failure is swallowed, so versionInfo stays null and the
            // fallback below decides.
            audit.setCommMode(DesfireCard.CommMode.ISO);
            try
            {
                versionInfo = audit.getVersion();
            }
            catch (CardException e) {

            }
        }

        if (versionInfo == null || versionInfo.length == 0) {
            if (CardFactory.getInstance().detectCard(nfcContext))
                return CardType.MIFAREIdentity;
            else
                return CardType.UnknownCard;
        }

        // One- or two-byte replies are not usable, so the query is repeated in ISO mode; a failure
        // at this point ends detection with UnknownCard.
        if (versionInfo.length < 3) {
            audit.setCommMode(DesfireCard.CommMode.ISO);
            try {
                versionInfo = audit.getVersion();
            } catch (CardException e) {
                return CardType.UnknownCard;
            }
        }

        // Bytes 1 to 3 are indexed below; 28 bytes is the minimum reply length accepted.
        if (versionInfo == null || versionInfo.length < 28 || versionInfo[0] != 0x04)
            return CardType.UnknownCard;

        if (versionInfo[1] == (byte)0x08) {
            return CardType.DESFireLight;

        }
        else if (versionInfo[1] == (byte)0x04)
        {
            // Byte 3 is tested before byte 2, so a reply beginning 04 04 02 10 takes this branch,
            // not the 0x02 branch.
            if (versionInfo[3] == (byte)0x10)
            {
                return CardType.NTag413DNA;

            }
            else if (versionInfo[2] == (byte)0x02 || versionInfo[2] == (byte)0x82)
            {
                return CardType.NTAG424DNA;

            }
            else if (versionInfo[2] == (byte)0x08 || versionInfo[2] == (byte)0x88)
            {
                return CardType.NTAG424DNATagTamper;
            }
        }

        // Reached when byte 1 is not 0x08, or when byte 1 is 0x04 and neither bytes 2 nor 3
        // matched. 0x12 and 0x22 give the same type, 0x01 also needs byte 1 to be 0x01 or 0x81,
        // and other values retry the generic card check.
        switch (versionInfo[3]) {
            default:
                if (CardFactory.getInstance().detectCard(nfcContext))
                    return CardType.MIFAREIdentity;
                else
                return CardType.UnknownCard;

            case 0x01:
                if (versionInfo[1] == (byte)0x81 || versionInfo[1] == 0x01)
                    return CardType.DESFireEV1;
                return CardType.UnknownCard;

            case 0x12:
                return CardType.DESFireEV2;

            case 0x22:
                return CardType.DESFireEV2;
        }
    }
}
