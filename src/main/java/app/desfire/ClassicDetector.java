/*
 * Classifies a tag that the classic-tag library recognises and that exposes NfcA. detectClassic
 * connects and authenticates sector 0 with defaultKey, trying key A and then key B. It then reads
 * block 0 and the UID and runs MifareChecks' clone tests on them. A suspected clone is reported to
 * analytics and ends as UnknownCard. Any other tag is probed again by isEv1, which decides between
 * MIFAREClassicEV1 and MIFAREClassic. The static block fills keyTable and defaultKey before any
 * method runs, and decode needs keyTable to build its exception messages.
 */
package app.desfire;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import c.f.a.analytics.AnalyticsTracker;
import app.desfire.checks.MifareChecks;
import app.device.Logger;
import app.device.HexUtils;
import exceptions.ReaderException;
import c.f.a.mifare.MifareClassicEV1Tag;
import c.f.a.mifare.MifareClassicTag;
import c.f.a.mifare.MifareDevice;
import c.f.a.mifare.MifareOperations;

import crypto.BlockCipher;

final class ClassicDetector extends TagDetector {
    private static int[] keyTable;

    /**
     * A failure while connecting, authenticating or reading leaves isClone false, so once it is
     * logged, the tag is still classified through isEv1 rather than reported as unknown.
     */
    private static CardType detectClassic(NfcA tagTech, Tag tag) {
        int step = flowCounter + 69;
        flowState = step % 128;
        MifareOperations mifareTag = MifareClassicTag.createTag(tag);
        boolean isClone = false;
        Exception failure = null;

        try {
            mifareTag.getConnection().connect();
            try {
                // If key A is refused, the same key is tried as key B. If that also throws,
                // control jumps to the outer catch and is recorded as failure.
                mifareTag.authenticateKeyA(0, defaultKey);
            } catch (Exception e) {
                mifareTag.authenticateKeyB(0, defaultKey);
            }
            byte[] blk0 = mifareTag.readBlock(0);
            byte[] uid = mifareTag.getUid();
            Logger.logDebug("ClassicUID", HexUtils.toHexString(uid));
            // This is true only for a 7-byte UID, so the UID clone test below runs only for such
            // tags. The block-0 test runs for every UID length.
            boolean is4bUid = uid.length == 7 ? true : false;

            if (is4bUid && MifareChecks.isCloneUid(uid)) {
                try {
                    mifareTag.getConnection().close();
                } catch (Exception ex) {
                    Logger.logError("ClassicDetectionStrategy", ex.getMessage(), ex);
                }
                step = flowCounter + 25;
                flowState = step % 128;
                isClone = true;
            }

            if (MifareChecks.isCloneBlock(blk0)) {
                try {
                    mifareTag.getConnection().close();
                } catch (Exception ex) {
                    Logger.logError("ClassicDetectionStrategy", ex.getMessage(), ex);
                }
                isClone = true;
            }

            // Closes the connection on the success path. isEv1 opens its own connection, so this
            // one must not stay open.
            try {
                mifareTag.getConnection().close();
            } catch (Exception ex) {
                Logger.logError("ClassicDetectionStrategy", ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            failure = ex;
        }

        // Close errors are logged inside this block, so after a failure the method normally
        // carries on to the classification below.
        if (failure != null) {
            try {
                try {
                    mifareTag.getConnection().close();
                } catch (Exception ex) {
                    Logger.logError("ClassicDetectionStrategy", ex.getMessage(), ex);
                }
                Logger.logError("ClassicDetectionStrategy", failure.getMessage(), failure);
            } catch (ReaderException e) {
                return CardType.UnknownCard;
            }
        }

        if (!isClone) {
            if (isEv1(tagTech, tag)) {
                step = flowState + 73;
                flowCounter = step % 128;
                if (step % 2 != 0) {
                    int trap = 52 / 0;
                    return CardType.MIFAREClassicEV1;
                }
                return CardType.MIFAREClassicEV1;
            }
            return CardType.MIFAREClassic;
        }

        try {
            // The clone is reported before the result is mapped, so analytics records it even
            // though the caller only sees UnknownCard.
            AnalyticsTracker.getInstance().logEvent("Tag Operation!@#$%^&*!@#$%^&*Clone Detected!@#$%^&*!@#$%^&*Classic Clone");
            // The exception is caught at once, so detectType returns UnknownCard for a clone
            // instead of throwing. decode builds the message from the ints: eight ints give 16
            // characters, cut to 14.
            throw new ReaderException(decode(new int[] { -1544954373,
            -1382267774, 444381414, -1214882562, -1656098577,
            -2087801573, -1357095612, -1227146483,
            }, 14).intern());
        } catch (ReaderException e) {
            return CardType.UnknownCard;
        }
    }

    /**
     * Each pair of ints becomes four chars, the high and then the low 16 bits of each int.
     * BlockCipher.process runs on those chars, and the result is cut to inputLen chars. input must
     * have an even length, and inputLen must not exceed twice that length.
     */
    private static String decode(int[] input, int inputLen) {
        int step = flowCounter + 55;
        flowState = step % 128;
        char[] b32 = new char[4];
        char[] out = new char[(input.length << 1)];
        // process works on a copy, so the shared keyTable stays the same across calls.
        int[] kbox = keyTable.clone();
        for (int pos = 0; pos < input.length; pos += 2) {
            step = flowState + 45;
            flowCounter = step % 128;
            b32[0] = (char) (input[pos] >> 16);
            b32[1] = (char) input[pos];
            b32[2] = (char) (input[pos + 1] >> 16);
            b32[3] = (char) input[pos + 1];
            BlockCipher.process(b32, kbox, false);
            int outPos = (pos << 1);
            out[outPos] = b32[0];
            out[outPos + 1] = b32[1];
            out[outPos + 2] = b32[2];
            out[outPos + 3] = b32[3];
        }
        String result = new String(out, 0, inputLen);
        step = flowState + 121;
        flowCounter = step % 128;
        return result;
    }

    /**
     * Must run before decode is first called. The static block guarantees this by calling it
     * first.
     */
    static void initKeys() {
        keyTable = new int[]{-1380780951, -1901167267, -1044986237, -369245727, -285146281, -1551645581, -1522357008, -1833890167, -1962393287, -1459164255, 1793983769, -978432482, -1083752264, -2077104226, -988453614, -1491298710, 2023659407, 585076684};
    }

    /**
     * Uses a separate EV1-aware tag object. Any exception, including the clone exception thrown
     * below, is logged and turns the answer into false. The connection is closed afterwards if it
     * is still connected.
     */
    private static boolean isEv1(NfcA tagTech, Tag tag) {

		boolean isEv1 = false;
		byte[] blk0 = null;
		boolean use4ByteUid = false;
		MifareDevice mfcEV1 = MifareClassicEV1Tag.createTag(tag);
		try {
			if (mfcEV1 != null) {

				((MifareClassicEV1Tag) mfcEV1).getConnection().connect();
				int type = mfcEV1.getType();
				// A type of 1024 leads to the 1K log message. For it, successful key-A
				// authentication plus isPresent is enough to count as EV1.
				if (type == 1024) {
					mfcEV1.authenticateKeyA(0, defaultKey);
					if (mfcEV1.isPresent()) {
						int step = flowState + 77;
						flowCounter = step % 128;
						Logger.logDebug("ClassicDetectionStrategy",
						"Classic EV1 1K Card detected");
						isEv1 = true;
					}

				} else if (type == 4096) {
					// The length of the NfcA tag ID picks which block-0 byte is read below. A
					// 4-byte ID uses offset 8, and any other length uses offset 10.
					if (tagTech.getTag().getId().length == 4) {
						int step = flowState + 29;
						flowCounter = step % 128;
						use4ByteUid = true;
					}
					((MifareClassicEV1Tag) mfcEV1).authenticateKeyA(0, defaultKey);
					blk0 = mfcEV1.readBlock(0);
					if (MifareChecks.isCloneBlock(blk0)) {
						throw new ReaderException(decode(new int[] {
						-1544954373, -1382267774, 444381414,
						-1214882562, -1656098577, -2087801573,
						-1357095612, -1227146483,
						}, 14).intern());
					}
					// type is reused to hold the block-0 byte. It stays 0 when no block was read
					// or the block is too short, and 0 is never an accepted value.
					type = 0;
					if (blk0 != null) {
						int step = flowState + 31;
						flowCounter = step % 128;
						// the minimum block length depends on the control-flow state
						if (step % 2 != 0 ? blk0.length >= 45 : blk0.length >= 16) {
							type = (use4ByteUid ? blk0[8] : blk0[10]) & 0xff;
						}
					}
					if (type != 0xE3) {
						int step = flowCounter + 119;
						flowState = step % 128;
					}
					// Example: a 4-byte ID with blk0[8] == (byte) 0xE5 gives type 0xE5, so the tag
					// counts as EV1. The same byte at offset 10 matters only for longer IDs.
					if ((type == 0xE3) || (type == 0xE5)) {
						Logger.logDebug("ClassicDetectionStrategy",
						"Classic EV1 4K Card detected");
						isEv1 = true;
					}
				}
			} else {
				Logger.logDebug("ClassicDetectionStrategy",
				"mfcEV1 object is null");
				int step = flowState + 23;
				flowCounter = step % 128;
			}
		} catch (Exception ex) {
			Logger.logError("ClassicDetectionStrategy", ex.getMessage(), ex);
		}
		try {
			if (mfcEV1 != null && mfcEV1.getConnection().isConnected())
				mfcEV1.getConnection().close();
		} catch (Exception ex) {
			Logger.logError("ClassicDetectionStrategy", ex.getMessage(),
			ex);
		}
		return isEv1;
	}

    @Override
    public final CardType detectType(NfcContext nfcContext) {
        // Tags the library does not recognise are rejected before any NfcA lookup or connection
        // takes place.
        if (!MifareClassicTag.isMifareClassic(getTag())) {
            int step = flowCounter + 27;
            flowState = step % 128;
            if (step % 2 == 0) {
                ((Object) null).hashCode();
            }
            return CardType.UnknownCard;
        }
        NfcA tagTech = NfcA.get(getTag());
        if (tagTech == null) {
            int step = flowCounter + 37;
            flowState = step % 128;
            return CardType.UnknownCard;
        }
        return detectClassic(tagTech, getTag());
    }

    // counters of the obfuscated control flow; some of their states end in a deliberate exception
    private static int flowCounter;
    private static int flowState;
    // factory default MIFARE key
    private static byte[] defaultKey;

    static {
        // initKeys must run before anything that calls decode, and defaultKey must be set before
        // any authentication.
        flowState = 1;
        initKeys();
        // Six 0xFF bytes. They serve as both key A and key B for sector 0, here and in isEv1.
        defaultKey = new byte[]{(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255};
        int step = flowCounter + 55;
        flowState = step % 128;
        if (step % 2 == 0) {
            int trap = 6 / 0;
        }
    }
}
