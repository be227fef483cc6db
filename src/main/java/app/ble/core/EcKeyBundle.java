/*
 * Slices a fixed-length key into fields at construction and hands them out through getters that
 * return the stored arrays, not copies. Static helpers cover ECDH, ECDSA verification, HMAC
 * derivation and AES-CBC. The EC ones share p256, toPublicKey and toPrivateKey to turn raw 64-byte
 * points and 32-byte scalars into JCA keys. Crypto failures either become IllegalStateException
 * or, for sha256 and verifySignature, a null or false result.
 */
package app.ble.core;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ble.hex.HexUtil;

/**
 * The phone's key material for the lock handshake, parsed from the key's hex text followed by the
 * phone number. Key layout (bytes): 0 version, 1-6 beacon signature, 7-22 IV, 23-38 MAC,
 * 39-102 certificate (the phone's EC P-256 public key, X then Y), 103-166 signature (the issuer's
 * ECDSA signature, r then s, over the version, IV, MAC and certificate), 167-198 the
 * phone's private key, 199-262 the issuer's public key. The seed is the first 16 bytes of
 * SHA-256 over the phone number.
 */
public class EcKeyBundle {
    public static final int KEY_LENGTH = 263;

    private final byte version;
    private final byte[] iv;
    private final byte[] mac;
    private final byte[] certificate;
    private final byte[] signature;
    private final byte[] privateKey;
    private final byte[] publicKey;
    private final byte[] seed;

    /**
     * Bytes 1 to 6 are not kept. If sha256 returns null, copyOfRange throws NullPointerException,
     * so construction needs SHA-256 to be available.
     */
    private EcKeyBundle(byte[] key, String phone) {
        version = key[0];
        iv = Arrays.copyOfRange(key, 7, 23);
        mac = Arrays.copyOfRange(key, 23, 39);
        certificate = Arrays.copyOfRange(key, 39, 103);
        signature = Arrays.copyOfRange(key, 103, 167);
        privateKey = Arrays.copyOfRange(key, 167, 199);
        publicKey = Arrays.copyOfRange(key, 199, KEY_LENGTH);
        seed = Arrays.copyOfRange(sha256(phone.getBytes(StandardCharsets.UTF_8)), 0, 16);
    }

    /**
     * The first 526 characters are the key's hex text, the rest the phone number. A shorter key
     * is zero-filled, so it parses but fails the handshake.
     */
    public static EcKeyBundle parse(String keyAndPhone) {
        // The hex part is capped at 526 characters: a 536-character input gives 526 hex characters
        // and a 10-character phone, while a 100-character input is all hex, 50 bytes, with an
        // empty phone.
        int hexLength = Math.min(keyAndPhone.length(), KEY_LENGTH * 2);
        // copyOf makes the key exactly 263 bytes, cutting or zero-filling whatever HexUtil
        // returns.
        byte[] key = Arrays.copyOf(HexUtil.fromHex(keyAndPhone.substring(0, hexLength)), KEY_LENGTH);
        return new EcKeyBundle(key, keyAndPhone.substring(hexLength));
    }

    public byte getVersion() {
        return version;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getMac() {
        return mac;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getSeed() {
        return seed;
    }

    /** The issuer's public key, which signs the lock's key record. */
    public byte[] getPublicKey() {
        return publicKey;
    }

    /** ECDH between this phone's private key and the peer's public key (64 bytes, X then Y). */
    public byte[] ecdhSecret(byte[] peerPublicKey) {
        // JCA's ECDH returns the X coordinate of the shared point, 32 bytes for P-256.
        return ecdhSecret(privateKey, peerPublicKey);
    }

    /**
     * Any failure, such as a peer point off the curve or a missing provider, surfaces as
     * IllegalStateException with the cause attached.
     */
    private static byte[] ecdhSecret(byte[] privateKey, byte[] peerPublicKey) {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(toPrivateKey(privateKey));
            agreement.doPhase(toPublicKey(peerPublicKey), true);
            return agreement.generateSecret();
        } catch (Exception e) {
            throw new IllegalStateException("ECDH failed", e);
        }
    }

    /** SHA-256 of data, or null when the digest is not available. */
    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** ECDSA P-256 with SHA-256 over a raw 64-byte signature (r then s). */
    public static boolean verifySignature(byte[] signedData, byte[] signature, byte[] publicKey) {
        // Every exception yields false, so a false result does not tell a bad signature apart from
        // a malformed key or a provider without the P1363 algorithm name.
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(toPublicKey(publicKey));
            verifier.update(signedData);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** HMAC-SHA256 of data under the session keys, 32 bytes. */
    public static byte[] deriveKey(byte[] data, byte[] encKey, byte[] macKey) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            // The HMAC key is encKey followed by macKey, so two 16-byte keys give a 32-byte key;
            // null data is treated as an empty array.
            hmac.init(new SecretKeySpec(HexUtil.concat(encKey, macKey), "HmacSHA256"));
            return hmac.doFinal(data == null ? new byte[0] : data);
        } catch (Exception e) {
            throw new IllegalStateException("key derivation failed", e);
        }
    }

    /**
     * AES-CBC with the nonce as IV; data is zero-padded to whole 16-byte blocks, so the first
     * block of the result decrypts on its own.
     */
    public static byte[] encryptAes(byte[] key, byte[] nonce, byte[] data) throws Exception {
        // Rounds the length up to a multiple of 16 because NoPadding needs whole blocks: 20 bytes
        // become 32, 16 stay 16 and an empty array stays empty. The nonce must be 16 bytes for
        // AES, or init throws.
        return aes(Cipher.ENCRYPT_MODE, key, nonce, Arrays.copyOf(data, (data.length + 15) / 16 * 16));
    }

    /**
     * No padding is added or removed here, so data must be a whole number of 16-byte blocks, and
     * zero padding added by encryptAes stays on the plaintext.
     */
    public static byte[] decryptAes(byte[] key, byte[] nonce, byte[] data) throws Exception {
        return aes(Cipher.DECRYPT_MODE, key, nonce, data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] nonce, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(nonce));
        return cipher.doFinal(data);
    }

    private static ECParameterSpec p256() throws Exception {
        // Curve parameters are looked up again on every key conversion.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }

    private static PublicKey toPublicKey(byte[] raw) throws Exception {
        // Coordinates are read as unsigned big-endian, so a leading byte of 0x80 or more never
        // gives a negative value. A raw array shorter than 64 bytes is zero-filled by copyOfRange,
        // and one shorter than 32 bytes throws.
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, p256()));
    }

    private static PrivateKey toPrivateKey(byte[] raw) throws Exception {
        // The private scalar is likewise read as unsigned big-endian, 32 bytes taken from the key
        // layout.
        return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, raw), p256()));
    }
}
