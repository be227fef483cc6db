package plus;

import app.desfire.NfcContext;
import api.CipherEngine;
import api.CryptoFactory;
import api.CryptoKey;
import java.util.Arrays;

abstract class PlusBase {

    //Member Variables
    NfcContext context = null;
    /**
     * This is the ECB cipher. readAll uses it with sessionKey to build the secure-messaging MAC.
     */
    CipherEngine cipher = null;
    CryptoKey sessionKey = null;
    /**
     * counter, sessionKey and sessionMac only take part when secure messaging is on.
     */
    int counter = 0;
    byte[] sessionMac = null;

    PlusBase(NfcContext nfcContext) {
        this.context = nfcContext;
        cipher = context.getReader().createCipher(CryptoFactory.CipherMode.ECB);
        context.getReader().createCipher(CryptoFactory.CipherMode.CBC);
    }

    // Keeps the odd-indexed bytes of the 16-byte MAC (compacted in place) and returns the first 8
    static byte[] truncate(byte[] mac) {
        // The input must be at least 16 bytes. For example, m0..m15 becomes m1, m3, ..., m15.
        for (int i = 1, j = 0; i < 16; i += 2, j++) {
            mac[j] = mac[i];
        }
        return Arrays.copyOfRange(mac, 0, 8);
    }
}
