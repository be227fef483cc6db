/*
 * Splits a reply into a public key, a checksum and a signature at offsets 0, 64 and 80, and
 * rebuilds the 80 signed bytes on request.
 */
package app.ble.core;

import java.util.Arrays;

import ble.hex.HexUtil;

/**
 * The lock's type-8 reply to the handshake: its EC public key (64 bytes, X then Y), a 16-byte
 * checksum and the issuer's signature (64 bytes, r then s) over key and checksum.
 */
public class SignedKeyRecord {
    private final byte[] publicKey;
    private final byte[] checksum;
    private final byte[] signature;

    private SignedKeyRecord(byte[] publicKey, byte[] checksum, byte[] signature) {
        this.publicKey = publicKey;
        this.checksum = checksum;
        this.signature = signature;
    }

    /** A short record is zero-filled, so it fails verification instead of throwing. */
    public static SignedKeyRecord parse(byte[] record) {
        // Fixing the length at 144 bytes also cuts longer records: extra bytes are ignored, and a
        // 100-byte record leaves the last 44 signature bytes zero.
        byte[] bytes = Arrays.copyOf(record, 144);
        return new SignedKeyRecord(Arrays.copyOfRange(bytes, 0, 64), Arrays.copyOfRange(bytes, 64, 80),
                Arrays.copyOfRange(bytes, 80, 144));
    }

    public byte[] getSignedData() {
        return HexUtil.concat(publicKey, checksum);
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getChecksum() {
        return checksum;
    }
}
