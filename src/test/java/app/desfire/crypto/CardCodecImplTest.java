/*
 * Pins CardCodecImpl's byte helpers to fixed values: the two CRCs, ISO padding and unpadding,
 * little-endian integer conversion, byte rotation and bit shifting, concatenation that skips
 * nulls, spaced hex, and inclusive range checks.
 */
package app.desfire.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class CardCodecImplTest {
    private final CardCodecImpl codec = new CardCodecImpl();

    @Test
    public void crcsAreDesfiresWithKnownValues() {
        // ISO/IEC 14443-3 CRC_A examples: 00 00 sends A0 1E, 12 34 sends 26 CF
        assertEquals(0x1EA0, codec.crc16(new byte[]{0x00, 0x00}));
        assertEquals(0xCF26, codec.crc16(new byte[]{0x12, 0x34}));
        // CRC-32 check value 0xCBF43926, here without the final inversion
        assertEquals(0x340BC6D9, codec.crc32("123456789".getBytes(StandardCharsets.US_ASCII)));
        // The CRC16 is appended low byte first, so 26 CF validates and the swapped CF 26 does not.
        assertTrue(codec.isValidCrc16(new byte[]{0x12, 0x34, 0x26, (byte) 0xCF}));
        assertFalse(codec.isValidCrc16(new byte[]{0x12, 0x34, (byte) 0xCF, 0x26}));
        // verifyResponse accepts data followed by its CRC32 low byte first: 0x340BC6D9 becomes D9
        // C6 0B 34.
        assertTrue(codec.verifyResponse(codec.concatAll("123456789".getBytes(StandardCharsets.US_ASCII), new byte[]{(byte) 0xD9, (byte) 0xC6, 0x0B, 0x34})));
    }

    @Test
    public void paddingByteOrderAndConcatenationRules() {
        // Three bytes gain 0x80 and then zeros, filling one 16-byte block.
        byte[] padded = codec.padIso(new byte[]{1, 2, 3});
        assertEquals(16, padded.length);
        assertEquals((byte) 0x80, padded[3]);
        // A full block still gets padding, so 16 bytes grow to 32.
        assertEquals(32, codec.padIso(new byte[16]).length);
        // Unpadding removes the 0x80 and the zeros after it, giving back the original three bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, codec.unpadBytes(padded));

        // Little-endian: 0x123456 in three bytes is 56 34 12, and toInt reverses it.
        assertArrayEquals(new byte[]{0x56, 0x34, 0x12}, codec.intToBytes(0x123456, 3));
        assertEquals(0x123456, codec.toInt(new byte[]{0x56, 0x34, 0x12}));
        // Rotation moves the first byte to the end.
        assertArrayEquals(new byte[]{2, 3, 1}, codec.rotateLeft(new byte[]{1, 2, 3}));
        // The whole array shifts one bit: 0x8181 becomes 0x10302, and only the low two bytes 03 02
        // are kept.
        assertArrayEquals(new byte[]{0x03, 0x02}, codec.shiftLeft(new byte[]{(byte) 0x81, (byte) 0x81}));

        // A null piece contributes nothing, both here and in buildCommandVarargs after the command
        // byte.
        assertArrayEquals(new byte[]{1, 2, 3}, codec.concatAll(new byte[]{1}, null, new byte[]{2, 3}));
        assertArrayEquals(new byte[]{0x5A, 1, 2}, codec.buildCommandVarargs((byte) 0x5A, new byte[]{1}, null, new byte[]{2}));
        assertEquals("0A FF 10", codec.toHexSpaced(new byte[]{0x0A, (byte) 0xFF, 0x10}));
        // Both ends are inclusive: 15 lies within 0..15, while 16 fails.
        assertTrue(codec.checkRange(0, 15, 15));
        assertFalse(codec.checkRange(0, 15, 16));
    }
}
