/*
 * A mutable holder whose key stays null until setKey; AesCipher stores its AES keys in it too.
 */
package nxp.desfire.crypto;

import api.CryptoKey;

import java.security.Key;

/**
 * A CryptoKey holding a javax.crypto key.
 */
public class DesKey implements CryptoKey {
    private Key key;

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }
}
