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
    private static final byte[] KEY = HexUtil.fromHex("000102030405060708090A0B0C0D0E0F");

    /** AES-CBC with the card's own chaining: each result's last block is the next IV. */
    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] rotate(byte[] data) {
        return HexUtil.concat(Arrays.copyOfRange(data, 1, data.length), new byte[]{data[0]});
    }

    private static byte[] tail(byte[] data) {
        return Arrays.copyOfRange(data, data.length - 16, data.length);
    }

    /** A card that answers AES authentication with KEY in the ISO command set. */
    private static class AuthenticatingCard implements CardChannel {
        byte[] rndB = new byte[16];
        byte[] iv;

        @Override
        public byte[] transceive(byte[] cmd) {
            try {
                if (Arrays.equals(cmd, HexUtil.fromHex("90AA0000010000"))) {
                    new SecureRandom().nextBytes(rndB);
                    iv = aes(Cipher.ENCRYPT_MODE, KEY, new byte[16], rndB);
                    return HexUtil.concat(iv, HexUtil.fromHex("91AF"));
                }
                if (cmd.length == 38 && Arrays.equals(Arrays.copyOf(cmd, 5), HexUtil.fromHex("90AF000020"))) {
                    byte[] received = Arrays.copyOfRange(cmd, 5, 37);
                    byte[] plain = aes(Cipher.DECRYPT_MODE, KEY, iv, received);
                    if (!Arrays.equals(rotate(rndB), Arrays.copyOfRange(plain, 16, 32))) {
                        return HexUtil.fromHex("91AE");
                    }
                    return HexUtil.concat(aes(Cipher.ENCRYPT_MODE, KEY, tail(received), rotate(Arrays.copyOf(plain, 16))), HexUtil.fromHex("9100"));
                }
                return HexUtil.fromHex("911C");
            } catch (Exception e) {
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
        byte[] answer;
        byte[] iv = new byte[16];

        @Override
        public byte[] transceive(byte[] cmd) {
            try {
                byte[] encrypted = aes(Cipher.ENCRYPT_MODE, KEY, iv, answer);
                iv = tail(encrypted);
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
        byte[] crc = NfcContext.getFactory().intToBytes(NfcContext.getFactory().crc32(HexUtil.concat(data, new byte[]{0})), 4);
        byte[] framed = HexUtil.concat(data, crc);
        return Arrays.copyOf(framed, (framed.length + 15) / 16 * 16);
    }

    @Test
    public void aesAuthenticationRunsInTheIsoCommandSet() {
        NfcContext context = new NfcContext();
        context.setTransceiver(new AuthenticatingCard());
        DesfireCard2 card = new DesfireCard2(context);
        card.setCommMode(DesfireCard.CommMode.ISO);
        card.authenticate2(0, DesfireCard.AuthType.AES, KeyType.AES128, card.cbcCipher.createKey(KEY));
        assertEquals(DesfireCard.AuthType.AES, card.authType);
    }

    @Test
    public void encipheredAnswersKeepTheirLastByteAndACrcThatFailsIsAnError() {
        NfcContext context = new NfcContext();
        assertEncipheredAnswers(context, new DesfireCard2(context));
        context = new NfcContext();
        assertEncipheredAnswers(context, new DesfireEv2Session(context));
    }

    private static void assertEncipheredAnswers(NfcContext context, DesfireCard2 card) {
        EncipheringCard channel = new EncipheringCard();
        context.setTransceiver(channel);
        // the state an AES authentication with KEY as session key leaves
        card.authType = DesfireCard.AuthType.AES;
        card.sessionKey = card.cbcCipher.createKey(KEY);
        card.iv = new byte[16];

        // twelve bytes and the CRC fill one block exactly: nothing is padding
        byte[] version = HexUtil.fromHex("04010101001A0504010100");
        version = HexUtil.concat(version, new byte[]{0x05});
        channel.answer = withCrc(version);
        assertEquals(16, channel.answer.length);
        assertNotEquals(0, channel.answer[15]);
        assertArrayEquals(version, card.sendGetVersion(DesfireCard.CommSetting.Plain, DesfireCard.CommSetting.Enciphered));

        channel.answer = withCrc(HexUtil.fromHex("CAFEBABE"));
        assertArrayEquals(HexUtil.fromHex("CAFEBABE"), card.readFile(1, 0, 4, DesfireCard.CommSetting.Enciphered, 0));

        channel.answer = withCrc(HexUtil.fromHex("CAFEBABE"));
        channel.answer[4] ^= 0x01;
        try {
            card.readFile(1, 0, 4, DesfireCard.CommSetting.Enciphered, 0);
            fail("a CRC that does not verify must not pass");
        } catch (CommandException | SecurityException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().matches("CRC or Padding is not valid.|Invalid Checksum"));
        }
    }
}
