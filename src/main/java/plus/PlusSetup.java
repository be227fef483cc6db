/*
 * Constructing it asks the context's reader for an ECB cipher and keeps nothing.
 */
package plus;

import app.desfire.NfcContext;
import api.CryptoFactory;

final class PlusSetup {
    PlusSetup(NfcContext nfcContext) {
        nfcContext.getReader().createCipher(CryptoFactory.CipherMode.ECB);
    }
}
