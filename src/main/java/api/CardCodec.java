package api;

public interface CardCodec {
    /**
     * Shared codec obtained from NfcContext.getFactory(), used for framing and logging.
     */
    byte[] insertBytes(byte[] pBytes, int pID, byte[] pData);

    /**
     * Joins the arrays in argument order. readAll relies on this to append continuation payloads
     * after the first frame.
     */
    byte[] concatAll(byte[]... arrays);

    byte[] concat(byte[] first, byte[] second);

    String formatLog(byte[] data, String prefix, String suffix);

    byte[] buildParams(int p1, int p2);

    byte[] buildCommand(byte cmd, byte param);

    byte[] buildCommandWithData(byte cmd, byte[] data);

    byte[] buildCommandVarargs(byte cmd, byte[]... params);

    String toHex(byte[] data);

    String toAscii(byte[] data);

    byte[] hexToBytes(String hex);

    byte[] padBytes(byte[] data);

    byte[] unpadBytes(byte[] data);

    byte[] xorBytes(byte[] a, byte[] b);

    byte[] stripStatus(byte[] response);

    int getStatusCode(byte[] response);

    /**
     * The arguments are in the order (min, max, val); the value comes last.
     */
    boolean checkRange(int min, int max, int val);

    boolean verifyResponse(byte[] resp);

    boolean isError(byte[] data);

    byte[] appendByte(byte[] data, byte value);

    int computeChecksum(byte[] data);

    int getLength(byte[] data);

    /** The bytes rotated left by one byte. */
    byte[] rotateLeft(byte[] data);

    /** The bytes shifted left by one bit, as CMAC derives its subkeys. */
    byte[] shiftLeft(byte[] data);

    /** DESFire's CRC16 (ISO 14443-3 CRC_A). */
    int crc16(byte[] data);

    /** DESFire's CRC32 (IEEE 802.3 without the final inversion). */
    int crc32(byte[] data);

    /** Whether data ends in the CRC16 of what comes before it. */
    boolean isValidCrc16(byte[] data);

    /** ISO/IEC 9797-1 method 2: 0x80, then zeros to a whole 16-byte block. */
    byte[] padIso(byte[] data);

    String toHexSpaced(byte[] data);

    /** value as length bytes, low byte first. */
    byte[] intToBytes(int value, int length);

    /** Bytes read low byte first. */
    int toInt(byte[] data);

    byte[] reverse(byte[] data);
}
