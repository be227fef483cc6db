/*
 * Hands out random bytes from one SecureRandom kept for the factory's life. It builds a new cipher
 * engine on every call, passing the requested mode and the shared CardCodec.
 */
package app.desfire.crypto;

import api.CardCodec;
import api.CipherEngine;
import api.CryptoFactory;
import nxp.desfire.crypto.AesCipher;
import nxp.desfire.crypto.DesCipher;

import java.security.SecureRandom;

/**
 * Random bytes and the cipher engines: AES from createCipher, DES/3DES from createDecipher.
 */
public class CryptoFactoryImpl implements CryptoFactory {
    private final CardCodec helper;
    private final SecureRandom random = new SecureRandom();

    public CryptoFactoryImpl(CardCodec helper) {
        this.helper = helper;
    }

    @Override
    public byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    @Override
    public CipherEngine createCipher(CipherMode mode) {
        return new AesCipher(mode, helper);
    }

    @Override
    public CipherEngine createDecipher(CipherMode mode) {
        return new DesCipher(mode, helper);
    }
}
