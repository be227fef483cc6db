/*
 * Two static byte tests, one on a UID and one on block 0. Each returns false for null or short
 * input, so a missing read never counts as a clone.
 */
package app.desfire.checks;

/**
 * Signs of a cloned MIFARE Classic card.
 */
public final class MifareChecks {
    private static final int NXP_MANUFACTURER = 0x04;

    private MifareChecks() {
    }

    /** A 7-byte UID that does not carry NXP's manufacturer code in its first byte. */
    public static boolean isCloneUid(byte[] uid) {
        // A UID starting 0x04 passes, a 7-byte UID starting 0x1D is flagged, and UIDs of any other
        // length are never flagged.
        return uid != null && uid.length == 7 && (uid[0] & 0xFF) != NXP_MANUFACTURER;
    }

    /** Block 0 whose check byte (byte 4) is not the XOR of the 4-byte UID before it. */
    public static boolean isCloneBlock(byte[] block0) {
        if (block0 == null || block0.length < 5) {
            return false;
        }
        // Block 01 02 03 04 04 gives 01^02^03^04 = 04, which matches byte 4, so it is not flagged.
        return (byte) (block0[0] ^ block0[1] ^ block0[2] ^ block0[3]) != block0[4];
    }
}
