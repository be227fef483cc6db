/*
 * Defines an Ultralight C module that holds four fixed eight-byte version arrays exposed by static
 * getters, plus a presence check that asks the reader connection whether it is still connected.
 * The static getters share two class-wide counters. Each call updates one or both counters, and a
 * parity test on the computed value decides whether the call returns its array or throws first.
 * Because of this, the outcome of one getter depends on which getters ran before it.
 */
package app.ultralight;

public class UltralightC extends BaseUltralightModule implements UltralightCModule {

    private static final byte[] tagVersionC1, tagVersionC2, tagVersionC3, tagVersionC4;
    // counters updated on each call; their parity decides whether a call fails
    private static int sessionCounter = 1;
    private static int stateCounter;

    static void initialize() {
    }

    static {
        initialize();
        tagVersionC1 = new byte[]{0x00, 0x04, 0x03, 0x01, 0x02, 0x00, 0x0B, 0x03};
        tagVersionC2 = new byte[]{0x00, 0x04, 0x03, 0x02, 0x02, 0x00, 0x0B, 0x03};
        tagVersionC3 = new byte[]{0x00, 0x04, 0x03, 0x01, 0x03, 0x00, 0x0B, 0x03};
        tagVersionC4 = new byte[]{0x00, 0x04, 0x03, 0x02, 0x03, 0x00, 0x0B, 0x03};
        // stateCounter is still 0 during class setup, so sessionCounter starts at 11.
        sessionCounter = (stateCounter + 11) % 128;
    }

    public static byte[] getTagVersionC1() {

        // With sessionCounter at 11, next is 116, which is even, so the array is returned and
        // stateCounter becomes 116.
        int next = sessionCounter + 105;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            // throws a NullPointerException
            byte[] missing = null;
            int length = missing.length;
        }

        return tagVersionC1;
    }

    public static byte[] getTagVersionC2() {

        stateCounter = (sessionCounter + 69) % 128;
        int next = sessionCounter + 97;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            // throws an ArithmeticException
            int divisor = 0;
            int quotient = 40 / divisor;
        }

        return tagVersionC2;
    }

    public static byte[] getTagVersionC3() {

        // The throw here happens on an even value; e.g. stateCounter 116 gives 159, which is odd,
        // so the array is returned and sessionCounter becomes 31.
        int next = stateCounter + 43;
        sessionCounter = next % 128;
        if (next % 2 == 0) {
            // throws a NullPointerException
            UltralightC missing = null;
            missing.hashCode();
        }

        return tagVersionC3;
    }

    public static byte[] getTagVersionC4() {
        int next = sessionCounter + 7;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            // throws a NullPointerException
            UltralightC missing = null;
            missing.hashCode();
        }

        stateCounter = (sessionCounter + 49) % 128;
        return tagVersionC4;
    }

    protected UltralightC() {
        super(null);
    }

    /**
     * Whether the tag's connection is still up.
     */
    @Override
    public boolean isPresent() {
        return getReader().isConnected();
    }
}
