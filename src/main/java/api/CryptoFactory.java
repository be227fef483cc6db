/*
 * Supplies random bytes and creates encrypting or decrypting cipher engines in ECB or CBC mode.
 */
package api;

public interface CryptoFactory {
    public enum CipherMode {ECB, CBC}

    ;

    byte[] randomBytes(int length);

    CipherEngine createCipher(CipherMode mode);

    CipherEngine createDecipher(CipherMode mode);

}
