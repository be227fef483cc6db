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
}
