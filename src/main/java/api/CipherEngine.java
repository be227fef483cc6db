package api;

public interface CipherEngine {
    enum CipherAlgorithm {METHOD1, METHOD2}


    /**
     * readAll passes this output to PlusBase.truncate, which reads 16 bytes from it, so it must be
     * at least that long.
     */
    public byte[] encrypt(CryptoKey key, byte[] src);

    byte[] encryptWithIv(CryptoKey key, byte[] src, byte[] iv);

    byte[] macEncrypt(CryptoKey key, byte[] src, byte[] mac);

    byte[] macDecrypt(CryptoKey key, byte[] src, byte[] mac);

    byte[] macVerify(CryptoKey key, byte[] src, byte[] mac);

    CryptoKey createKey(byte[] key);

    byte[] processBlocks(byte[] src, CipherAlgorithm method, int iterations);

    int getBlockSize();

    /** Decryption with the given IV (zeros when null); data must be whole blocks. */
    byte[] decrypt(CryptoKey key, byte[] iv, byte[] data);
}
