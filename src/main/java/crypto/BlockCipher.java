/*
 * Holds one static method with no body, so a call changes none of its arguments.
 */
package crypto;

/**
 * The block step ClassicDetector's text decoding calls. Only its signature is known here: it
 * leaves the block as it is.
 */
public final class BlockCipher {
    /**
     * Private, so only the static method is used.
     */
    private BlockCipher() {
    }

    public static void process(char[] block, int[] key, boolean decrypt) {
    }
}
