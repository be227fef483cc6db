/*
 * Sends two probe commands and ignores a failure of either. A second reply starting with 0x90
 * marks an SL1 card, and a non-empty first reply selects the EV1 variant of it.
 */
package app.desfire;

import exceptions.TapLinxException;

final class PlusSL1Detector extends TagDetector {

    @Override
    public final CardType detectType(NfcContext nfcContext) {
        byte[] response = null;
        byte[] historical = null;
        try
        {
            historical = nfcContext.getTransceiver().transceive(new byte[]{});

        }
        catch (TapLinxException ex)
        { }

        try
        {
             response = nfcContext.getTransceiver().transceive(new byte[]{});
        }
        catch (TapLinxException ex)
        { }

        // Example: a 2-byte first reply and a second reply starting 0x90 give the EV1 type, while
        // a null first reply with the same second reply gives the plain SL1 type.
        if (response != null && response.length > 0 && response[0] == (byte)0x90 && historical != null && historical.length > 0)
            {
               return CardType.PlusEV1SL1;
     }
            else if (response != null && response.length > 0 && response[0] == (byte)0x90)
            return CardType.PlusSL1;

            return CardType.UnknownCard;
    }
}
