/*
 * Decides whether the tag belongs to the Plus family and at which security level. If PlusFactory
 * reports EV1, the family check is skipped. Otherwise non-empty historical bytes must equal one of
 * four stored patterns. With no historical bytes, a probe reply must start with 0x90, 0x09, 0x0B
 * or 0x0C. A second command's first byte then sets the level: 0x0B gives SL3, 0x0C gives SL0, and
 * anything else gives UnknownCard.
 */
package app.desfire;

import android.nfc.tech.IsoDep;

import java.util.Arrays;
import plus.PlusCard;
import plus.PlusFactory;

final class PlusCardDetector extends TagDetector {

    private final static byte[] historicalKeyOne= new byte[] {};

    private final static byte[] historicalKeyTwo = new byte[] {};

    private final static byte[] historicalKeyThree = new byte[] {};

    private final static byte[] historicalKeyFour = new byte[] { };

    @Override
    public final CardType detectType(NfcContext nfcContext) {
        boolean isPlusCard =false;
        boolean isPlusEV1 = false;
        IsoDep isoDep = IsoDep.get(getTag());
        isPlusEV1 = PlusFactory.getInstance().isPlusEv1(nfcContext);
        byte[] historicalBytes = isoDep.getHistoricalBytes();

        // Historical bytes are consulted only when the EV1 check fails and they are present; a
        // non-empty set that matches none of the four patterns ends detection at once.
        if (isPlusEV1 || historicalBytes == null || historicalBytes.length <= 0)
        {
            if(isPlusEV1)
                isPlusCard = false;
            else
            {
                byte[] APDU = new byte[] { };
                byte[] response = nfcContext.getTransceiver().transceive(APDU);
                // The reply needs at least two bytes, but only its first byte is compared.
                if (response != null && response.length != 0 && response.length > 1 && (response[0] == (byte)0x90 || response[0] == 0x09 || response[0] == 0x0B || response[0] == 0x0C))
                {
                    isPlusCard = true;
                }
            }
        }
        else
        {
            if (Arrays.equals(historicalBytes, historicalKeyTwo) || Arrays.equals(historicalBytes, historicalKeyOne) || Arrays.equals(historicalBytes, historicalKeyThree) || Arrays.equals(historicalBytes, historicalKeyFour))
                isPlusCard = true;
            else
                return CardType.UnknownCard;
        }

        if (isPlusCard || isPlusEV1)
        {

            // Level starts at UNKNOWN, so a null or empty reply, or any first byte other than 0x0B
            // or 0x0C, leads to UnknownCard at the end.
            PlusCard.PlusStatus level = PlusCard.PlusStatus.UNKNOWN;
            byte[] byPlusLayerApdu = new byte[] { };
            byte[] byResp = nfcContext.getTransceiver().transceive(byPlusLayerApdu);
            if (byResp != null && byResp.length > 0)
            {
                if (byResp[0] == 0x0B)
                    level = PlusCard.PlusStatus.SL3;
                else if (byResp[0] == 0x0C)
                    level = PlusCard.PlusStatus.SL0;
            }

            switch (level)
            {
                // isPlusCard is forced false whenever isPlusEV1 is true, so the two flags are
                // never both set and isPlusCard alone selects the plain or EV1 variant.
                case SL0:
                    if (isPlusCard)
                        return CardType.PlusSL0;
                    else
                        return CardType.PlusEV1SL0;
                case SL3:
					if (isPlusCard)
						return CardType.PlusSL3;
                     else
					return CardType.PlusEV1SL3;
            }
            return CardType.UnknownCard;
        }
        return CardType.UnknownCard;
    }
}
