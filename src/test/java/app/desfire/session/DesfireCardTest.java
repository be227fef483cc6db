/*
 * Runs DesfireCardImpl against two scripted card channels. AuthenticatingCard acts as the card in
 * a three-pass authentication. It enciphers a random RndB, checks that the reader's second block
 * is RndB rotated left by one byte, and answers with the reader's first block rotated, taking each
 * IV from the previous ciphertext. EncipheringCard answers every command with a preset plaintext
 * enciphered under KEY with a running IV. The tests use it to check that enciphered answers lose
 * exactly their CRC and padding and that a broken CRC throws, on DesfireCardImpl and on
 * DesfireEv2Session.
 */
package app.desfire.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import api.CardChannel;
import api.Connection;
import app.desfire.KeyType;
import app.desfire.NfcContext;
import ble.hex.HexUtil;
import exceptions.CommandException;

import org.junit.Test;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesfireCardTest {
    /**
     * A 16-byte AES key, used both as the card's key and as the session key the second test
     * assumes.
     */
    private static final byte[] KEY = HexUtil.fromHex("000102030405060708090A0B0C0D0E0F");

    /** CBC with the card's own chaining: each result's last block is the next IV. */
    private static byte[] crypt(String algorithm, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        return crypt("AES", mode, key, iv, data);
    }

    private static byte[] rotate(byte[] data) {
        // Example: 01 02 03 becomes 02 03 01.
        return HexUtil.concat(Arrays.copyOfRange(data, 1, data.length), new byte[]{data[0]});
    }

    private static byte[] tail(byte[] data) {
        // The last 16 bytes, which become the next IV after a CBC run; data must hold at least 16
        // bytes.
        return Arrays.copyOfRange(data, data.length - 16, data.length);
    }

    /**
     * A card in the ISO command set that answers the authentication given by its command byte
     * with its key, in blocks of the algorithm's size, and any SELECT with 90 00.
     */
    private static class AuthenticatingCard implements CardChannel {
        final String algorithm;
        final byte[] key;
        final byte command;
        /**
         * Its length sets the block size; a fresh random value is drawn on every first pass.
         */
        final byte[] rndB;
        /**
         * The first pass's ciphertext, which later serves as the IV for deciphering the reader's
         * reply.
         */
        byte[] iv;
        byte[] lastSelect;

        AuthenticatingCard(String algorithm, byte[] key, int command, int blockSize) {
            this.algorithm = algorithm;
            this.key = key;
            this.command = (byte) command;
            this.rndB = new byte[blockSize];
        }

        @Override
        public byte[] transceive(byte[] cmd) {
            try {
                int size = rndB.length;
                // INS A4 is SELECT; every such frame is recorded and accepted with 90 00.
                if (cmd.length > 1 && cmd[1] == (byte) 0xA4) {
                    lastSelect = cmd;
                    return HexUtil.fromHex("9000");
                }
                // The first pass must be exactly 90, the command byte, 00 00, Lc 1, data 00 and Le
                // 00.
                if (Arrays.equals(cmd, new byte[]{(byte) 0x90, command, 0, 0, 1, 0, 0})) {
                    new SecureRandom().nextBytes(rndB);
                    // RndB is enciphered with a zero IV; the result is both the answer and the IV
                    // for the next pass, followed by status 91 AF.
                    iv = crypt(algorithm, Cipher.ENCRYPT_MODE, key, new byte[size], rndB);
                    return HexUtil.concat(iv, HexUtil.fromHex("91AF"));
                }
                // The second pass must carry exactly two blocks under header 90 AF 00 00 with Lc
                // twice the block size.
                if (cmd.length == 2 * size + 6 && Arrays.equals(Arrays.copyOf(cmd, 5), new byte[]{(byte) 0x90, (byte) 0xAF, 0, 0, (byte) (2 * size)})) {
                    byte[] received = Arrays.copyOfRange(cmd, 5, 5 + 2 * size);
                    byte[] plain = crypt(algorithm, Cipher.DECRYPT_MODE, key, iv, received);
                    // The reader's second block must equal RndB rotated left, else the card
                    // answers 91 AE.
                    if (!Arrays.equals(rotate(rndB), Arrays.copyOfRange(plain, size, 2 * size))) {
                        return HexUtil.fromHex("91AE");
                    }
                    // The last received ciphertext block becomes the IV for the card's answer.
                    byte[] chain = Arrays.copyOfRange(received, size, 2 * size);
                    // The reader's first block is rotated, enciphered and followed by status 91
                    // 00.
                    return HexUtil.concat(crypt(algorithm, Cipher.ENCRYPT_MODE, key, chain, rotate(Arrays.copyOf(plain, size))), HexUtil.fromHex("9100"));
                }
                // Any frame matching none of the three forms gets 91 1C.
                return HexUtil.fromHex("911C");
            } catch (Exception e) {
                // Cipher exceptions are wrapped as unchecked so that transceive can throw them.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Connection getConnection() {
            return null;
        }
    }

    /** A card in native framing whose next answer is status 00 and the given data, enciphered. */
    private static class EncipheringCard implements CardChannel {
        /**
         * The plaintext to return; it must be whole 16-byte blocks, because the cipher uses
         * NoPadding.
         */
        byte[] answer;
        byte[] iv = new byte[16];

        @Override
        public byte[] transceive(byte[] cmd) {
            try {
                byte[] encrypted = aes(Cipher.ENCRYPT_MODE, KEY, iv, answer);
                // The next answer chains from this one's last ciphertext block, starting from the
                // zero IV.
                iv = tail(encrypted);
                // Native framing: status 00 first, then the ciphertext.
                return HexUtil.concat(new byte[]{0}, encrypted);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Connection getConnection() {
            return null;
        }
    }

    /** The data, its CRC32 over data and status 00, then zeros up to whole blocks. */
    private static byte[] withCrc(byte[] data) {
        // The CRC32 covers the data followed by the status byte 00 and is appended low byte first.
        byte[] crc = NfcContext.getFactory().intToBytes(NfcContext.getFactory().crc32(HexUtil.concat(data, new byte[]{0})), 4);
        byte[] framed = HexUtil.concat(data, crc);
        // Rounds up to whole blocks: 4 data bytes plus 4 CRC bytes are 8, which grow to 16 with
        // eight zeros, while 12 plus 4 stay 16.
        return Arrays.copyOf(framed, (framed.length + 15) / 16 * 16);
    }

    private static DesfireCardImpl isoCard(AuthenticatingCard channel) {
        NfcContext context = new NfcContext();
        context.setTransceiver(channel);
        DesfireCardImpl card = new DesfireCardImpl(context);
        // ISO mode is needed because AuthenticatingCard only recognises 90-prefixed frames and
        // SELECT.
        card.setCommMode(DesfireCard.CommMode.ISO);
        return card;
    }

    @Test
    public void theIsoCommandSetAuthenticatesAndSelectsWithWholeFrames() {
        // AES authentication with INS AA, 16-byte blocks and key number 0.
        DesfireCardImpl card = isoCard(new AuthenticatingCard("AES", KEY, 0xAA, 16));
        card.authenticateByType(0, DesfireCard.AuthType.AES, KeyType.AES128, card.cbcCipher.createKey(KEY));
        assertEquals(DesfireCard.AuthType.AES, card.authType);

        // ISO authentication runs on the DES chain, also when the key type is AES-128
        byte[] desKey = HexUtil.fromHex("00112233445566778899AABBCCDDEEFF0011223344556677");
        // Triple DES with INS 1A and 8-byte blocks, using a 24-byte key.
        card = isoCard(new AuthenticatingCard("DESede", desKey, 0x1A, 8));
        // Here the key comes from ecbMacCipher rather than cbcCipher, while the key type stays
        // AES128.
        card.authenticateByType(0, DesfireCard.AuthType.ISO, KeyType.AES128, card.ecbMacCipher.createKey(desKey));
        assertEquals(DesfireCard.AuthType.ISO, card.authType);

        // a padded file identifier is announced with its padded length
        AuthenticatingCard channel = new AuthenticatingCard("AES", KEY, 0xAA, 16);
        isoCard(channel).wrapCommand(false, (byte) 0, false, new byte[]{0x01, 0x02, 0x03});
        // Three identifier bytes padded to one 16-byte block give Lc 16.
        assertEquals(16, channel.lastSelect[4]);
        // Five header bytes, 16 data bytes and one trailing byte: 22 in all.
        assertEquals(5 + 16 + 1, channel.lastSelect.length);
    }

    @Test
    public void encipheredAnswersKeepTheirLastByteAndACrcThatFailsIsAnError() {
        NfcContext context = new NfcContext();
        // The same checks run on both classes, each with a fresh context.
        assertEncipheredAnswers(context, new DesfireCardImpl(context));
        context = new NfcContext();
        assertEncipheredAnswers(context, new DesfireEv2Session(context));
    }

    private static void assertEncipheredAnswers(NfcContext context, DesfireCardImpl card) {
        EncipheringCard channel = new EncipheringCard();
        context.setTransceiver(channel);
        // the state an AES authentication with KEY as session key leaves
        card.authType = DesfireCard.AuthType.AES;
        card.sessionKey = card.cbcCipher.createKey(KEY);
        // A zero IV matches EncipheringCard's starting IV, so both sides chain in step.
        card.iv = new byte[16];

        // twelve bytes and the CRC fill one block exactly: nothing is padding
        byte[] version = HexUtil.fromHex("04010101001A0504010100");
        // The twelfth byte, 05, is nonzero, so stripping trailing zeros could not shorten the data
        // either.
        version = HexUtil.concat(version, new byte[]{0x05});
        channel.answer = withCrc(version);
        assertEquals(16, channel.answer.length);
        // The block ends in a CRC byte rather than zero, so nothing may be removed as padding.
        assertNotEquals(0, channel.answer[15]);
        // The command goes Plain and the answer comes Enciphered; all twelve bytes must come back.
        assertArrayEquals(version, card.sendGetVersion(DesfireCard.CommSetting.Plain, DesfireCard.CommSetting.Enciphered));

        // 4 data bytes plus 4 CRC bytes leave 8 zero bytes of padding, which must be removed.
        channel.answer = withCrc(HexUtil.fromHex("CAFEBABE"));
        assertArrayEquals(HexUtil.fromHex("CAFEBABE"), card.readFile(1, 0, 4, DesfireCard.CommSetting.Enciphered, 0));

        channel.answer = withCrc(HexUtil.fromHex("CAFEBABE"));
        // Index 4 is the first CRC byte, so the padding stays intact while the CRC no longer
        // matches.
        channel.answer[4] ^= 0x01;
        try {
            card.readFile(1, 0, 4, DesfireCard.CommSetting.Enciphered, 0);
            fail("a CRC that does not verify must not pass");
        } catch (CommandException | SecurityException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().matches("CRC or Padding is not valid.|Invalid Checksum"));
        }
    }
}
