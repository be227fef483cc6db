/*
 * Stateless byte helpers behind CardCodec. Most of them build on concatAll. The checksum checks
 * compare a computed CRC, laid out little-endian by intToBytes, with the bytes that end the data.
 */
package app.desfire.crypto;

import api.CardCodec;
import app.device.HexUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte helpers for card frames: concatenation that skips nulls, little-endian ints, DESFire's
 * CRC16 and CRC32, ISO padding, rotations and hex forms.
 */
public class CardCodecImpl implements CardCodec {

    @Override
    public byte[] insertBytes(byte[] pBytes, int pID, byte[] pData) {
        // pID must lie between 0 and the array length, or copyOfRange throws; inserting [X] at 1
        // into [A, B, C] gives [A, X, B, C].
        return concatAll(Arrays.copyOfRange(pBytes, 0, pID), pData, Arrays.copyOfRange(pBytes, pID, pBytes.length));
    }

    @Override
    public byte[] concatAll(byte[]... arrays) {
        // Null entries are skipped, so concat(null, x) returns a fresh copy of x.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            if (array != null) {
                out.write(array, 0, array.length);
            }
        }
        return out.toByteArray();
    }

    @Override
    public byte[] concat(byte[] first, byte[] second) {
        return concatAll(first, second);
    }

    @Override
    public String formatLog(byte[] data, String prefix, String suffix) {
        return prefix + toHexSpaced(data) + suffix;
    }

    @Override
    public byte[] buildParams(int p1, int p2) {
        // Only the low eight bits of each int survive the casts, so 0x1FF becomes 0xFF.
        return new byte[]{(byte) p1, (byte) p2};
    }

    @Override
    public byte[] buildCommand(byte cmd, byte param) {
        return new byte[]{cmd, param};
    }

    @Override
    public byte[] buildCommandWithData(byte cmd, byte[] data) {
        return concatAll(new byte[]{cmd}, data);
    }

    @Override
    public byte[] buildCommandVarargs(byte cmd, byte[]... params) {
        return concatAll(new byte[]{cmd}, concatAll(params));
    }

    /** Empty text for no bytes. */
    @Override
    public String toHex(byte[] data) {
        return data == null || data.length == 0 ? "" : HexUtils.toHexString(data, "", "");
    }

    @Override
    public String toAscii(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII);
    }

    @Override
    public byte[] hexToBytes(String hex) {
        return HexUtils.hexToBytes(hex);
    }

    /** Zeros up to a whole 16-byte block; aligned data is returned as it is. */
    @Override
    public byte[] padBytes(byte[] data) {
        // 17 bytes become 32, and 0 bytes stay 0.
        return Arrays.copyOf(data, (data.length + 15) / 16 * 16);
    }

    /** Drops ISO/IEC 9797-1 method 2 padding: trailing zeros and the 0x80 before them. */
    @Override
    public byte[] unpadBytes(byte[] data) {
        // [01, 80, 00, 00] becomes [01]. Data without a 0x80 before its trailing zeros, or data
        // that is all zeros, comes back unchanged as the same array.
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        return end > 0 && data[end - 1] == (byte) 0x80 ? Arrays.copyOf(data, end - 1) : data;
    }

    @Override
    public byte[] xorBytes(byte[] a, byte[] b) {
        // The result is as long as the shorter input.
        byte[] out = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    /** The response without its two trailing status bytes. */
    @Override
    public byte[] stripStatus(byte[] response) {
        // Responses of one byte or none give an empty array.
        return Arrays.copyOf(response, Math.max(0, response.length - 2));
    }

    /** The two trailing status bytes as one number, e.g. 0x9100. */
    @Override
    public int getStatusCode(byte[] response) {
        if (response == null || response.length < 2) {
            return -1;
        }
        return ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
    }

    @Override
    public boolean checkRange(int min, int max, int val) {
        return val >= min && val <= max;
    }

    /** Whether data ends in the CRC32 of what comes before it. */
    @Override
    public boolean verifyResponse(byte[] resp) {
        if (resp == null || resp.length < 4) {
            return false;
        }
        // The CRC32 of everything before the last four bytes is written little-endian through
        // intToBytes and compared with those four bytes.
        return Arrays.equals(intToBytes(crc32(Arrays.copyOf(resp, resp.length - 4)), 4), Arrays.copyOfRange(resp, resp.length - 4, resp.length));
    }

    /** Whether the status is neither 90 00 nor 91 00 (DESFire's native OK). */
    @Override
    public boolean isError(byte[] data) {
        int status = getStatusCode(data);
        // Null or one-byte responses yield -1 from getStatusCode and so count as errors.
        return status != 0x9000 && status != 0x9100;
    }

    @Override
    public byte[] appendByte(byte[] data, byte value) {
        return concatAll(data, new byte[]{value});
    }

    @Override
    public int computeChecksum(byte[] data) {
        return crc32(data);
    }

    @Override
    public int getLength(byte[] data) {
        return data == null ? 0 : data.length;
    }

    @Override
    public byte[] rotateLeft(byte[] data) {
        // [1, 2, 3] becomes [2, 3, 1]; an empty array throws IndexOutOfBoundsException.
        byte[] out = new byte[data.length];
        System.arraycopy(data, 1, out, 0, data.length - 1);
        out[data.length - 1] = data[0];
        return out;
    }

    @Override
    public byte[] shiftLeft(byte[] data) {
        // Shifts the whole array left by one bit as a big-endian number: each byte takes in the
        // top bit of the next one and the first byte's top bit is lost, so [80, 80] becomes [01,
        // 00].
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            int next = i + 1 < data.length ? (data[i + 1] & 0xFF) >>> 7 : 0;
            out[i] = (byte) ((data[i] << 1) | next);
        }
        return out;
    }

    @Override
    public int crc16(byte[] data) {
        // Byte-wise CRC in the ISO/IEC 14443-3 CRC_A form, with initial value 0x6363; the result
        // sits in the low 16 bits.
        int crc = 0x6363;
        for (byte b : data) {
            int ch = (b ^ crc) & 0xFF;
            ch = (ch ^ (ch << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (ch << 8) ^ (ch << 3) ^ (ch >> 4)) & 0xFFFF;
        }
        return crc;
    }

    @Override
    public int crc32(byte[] data) {
        // Uses the reflected polynomial 0xEDB88320 with an all-ones start and no final inversion,
        // so the result is the bitwise complement of java.util.zip.CRC32 for the same bytes.
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xEDB88320 : 0);
            }
        }
        return crc;
    }

    @Override
    public boolean isValidCrc16(byte[] data) {
        if (data == null || data.length < 2) {
            return false;
        }
        // The CRC16 of all but the last two bytes must equal those two bytes, low byte first.
        return Arrays.equals(intToBytes(crc16(Arrays.copyOf(data, data.length - 2)), 2), Arrays.copyOfRange(data, data.length - 2, data.length));
    }

    @Override
    public byte[] padIso(byte[] data) {
        // Always adds at least one byte: 15 bytes become 16 with 0x80 at index 15, and 16 bytes
        // become 32 with 0x80 at index 16 followed by zeros.
        byte[] out = Arrays.copyOf(data, (data.length + 16) / 16 * 16);
        out[data.length] = (byte) 0x80;
        return out;
    }

    @Override
    public String toHexSpaced(byte[] data) {
        return data == null || data.length == 0 ? "" : HexUtils.toHexString(data, "", " ");
    }

    @Override
    public byte[] intToBytes(int value, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            // Little-endian, so 0x123456 with length 3 gives 56 34 12. Java masks shift counts to
            // five bits, so from the fifth byte on the low bytes repeat.
            out[i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    @Override
    public int toInt(byte[] data) {
        int value = 0;
        // Reads at most the first four bytes, little-endian, so [56, 34, 12] gives 0x123456 and
        // any later bytes are ignored.
        for (int i = Math.min(4, data.length) - 1; i >= 0; i--) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    @Override
    public byte[] reverse(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = data[data.length - 1 - i];
        }
        return out;
    }
}
