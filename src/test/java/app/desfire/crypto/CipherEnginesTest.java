/*
 * Checks the DES and AES engines from CryptoFactoryImpl against fixed known-answer vectors. Each
 * checks a single-block ECB encryption, the decryption back, and MAC tags. For DES the test also
 * requires the CBC engine's MAC to equal the ECB engine's. For AES it checks the CMAC of one
 * complete block and of a message with an incomplete last block.
 */
package app.desfire.crypto;

import static org.junit.Assert.assertArrayEquals;

import api.CipherEngine;
import api.CryptoFactory.CipherMode;
import api.CryptoKey;
import ble.hex.HexUtil;

import org.junit.Test;

public class CipherEnginesTest {
    private final CryptoFactoryImpl factory = new CryptoFactoryImpl(new CardCodecImpl());

    @Test
    public void desEngineMatchesTheClassicDesExample() {
        // In this factory createDecipher builds the DES engine and createCipher the AES one.
        CipherEngine des = factory.createDecipher(CipherMode.ECB);
        // three equal keys make 3DES single DES: 0123456789ABCDEF under 133457799BBCDFF1
        byte[] keyBytes = HexUtil.fromHex("133457799BBCDFF1133457799BBCDFF1133457799BBCDFF1");
        CryptoKey key = des.createKey(keyBytes);
        byte[] cipherText = des.encrypt(key, HexUtil.fromHex("0123456789ABCDEF"));
        assertArrayEquals(HexUtil.fromHex("85E813540F0AB405"), cipherText);
        // The ECB decrypt takes a null IV.
        assertArrayEquals(HexUtil.fromHex("0123456789ABCDEF"), des.decrypt(key, null, cipherText));

        // the CBC engine chains its MAC by hand too, so it gives the ECB engine's tag
        CipherEngine desCbc = factory.createDecipher(CipherMode.CBC);
        // Ten bytes are not a multiple of 8, so both engines must treat the partial last block the
        // same way.
        byte[] message = HexUtil.fromHex("0123456789ABCDEF0123");
        assertArrayEquals(des.macVerify(key, message, null),
                desCbc.macVerify(desCbc.createKey(keyBytes), message, null));
    }

    @Test
    public void aesEngineMatchesFips197AndRfc4493() {
        CipherEngine aes = factory.createCipher(CipherMode.ECB);
        CryptoKey key = aes.createKey(HexUtil.fromHex("000102030405060708090A0B0C0D0E0F"));
        // One 16-byte block, encrypted in ECB.
        byte[] cipherText = aes.encrypt(key, HexUtil.fromHex("00112233445566778899AABBCCDDEEFF"));
        assertArrayEquals(HexUtil.fromHex("69C4E0D86A7B0430D8CDB78070B4C55A"), cipherText);
        assertArrayEquals(HexUtil.fromHex("00112233445566778899AABBCCDDEEFF"), aes.decrypt(key, null, cipherText));

        CryptoKey cmacKey = aes.createKey(HexUtil.fromHex("2B7E151628AED2A6ABF7158809CF4F3C"));
        // A single complete 16-byte block.
        assertArrayEquals(HexUtil.fromHex("070A16B46B4D4144F79BDD9DD04A287C"),
                aes.macVerify(cmacKey, HexUtil.fromHex("6BC1BEE22E409F96E93D7E117393172A"), null));
        // Forty bytes, which are two full blocks and 8 bytes more, so the last block is
        // incomplete.
        assertArrayEquals(HexUtil.fromHex("DFA66747DE9AE63030CA32611497C827"),
                aes.macVerify(cmacKey, HexUtil.fromHex("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E5130C81C46A35CE411"), null));
    }
}
