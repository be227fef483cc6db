package app.device;

import java.util.Locale;

/**
 * Set of utilities to work with hex string representation and byte[] vectors.
 */
public final class HexUtils {

    /**
     * Disabled constructor because it's a static utility.
     */
    private HexUtils() {
    }

    /**
     * Provides the byte value of a hex digit.
     *
     * @param hexDigit Input hex digit to be converted.
     * @return The byte value corresponding to the input hex digit (e.g. $00..$0F).
     */
    public static byte hexDigitValue(char hexDigit) {
        // Only '0'-'9' and uppercase 'A'-'F' are recognised. Any other character, including
        // lowercase 'a', yields 0 rather than an error.
        byte result = 0;
        if ((hexDigit <= '9') && (hexDigit >= '0')) {
            result = (byte) (hexDigit - '0');
        } else if ((hexDigit <= 'F') && (hexDigit >= 'A')) {
            result = (byte) (hexDigit - 'A' + 10);
        }
        return result;
    }

    /**
     * Provides the hex string representation of a byte vector.
     *
     * @param value Hex input vector to be converted in a string.
     * @return The hex string representation of the input vector, e.g. "0x00446A2EFF00".
     */
    public static String toHexString(byte[] value) {
        return toHexString(value, "0x", "");
    }

    /**
     * Provides the hex string representation of a byte vector.
     *
     * @param value           Hex input vector to be converted in a string.
     * @param scopeSeparation Prefix string put at the beginning of the resulting string (usually "$" or "0x").
     * @param byteSeparation  Separation string between successive bytes of the resulting string (usually "" or " ").
     * @return The hex string representation of the input vector, e.g. using "0x" and ":" the value {0x00,0x44}
     * would return "0x00:44".
     */
    public static String toHexString(byte[] value, String scopeSeparation, String byteSeparation) {
        // Null and empty input both give the prefix plus "[none]", for example "0x[none]".
        if ((value == null) || (value.length == 0)) {
            return scopeSeparation + "[none]";
        } else {
            StringBuffer result = new StringBuffer();
            result.append(scopeSeparation);
            // The separator goes only between bytes. {0x00,0x44} with ":" gives "00:44". %02X
            // prints a negative byte as two digits, so (byte)-1 gives "FF".
            for (int i = 0; i < value.length - 1; i++) {
                result.append(String.format("%02X%s", value[i], byteSeparation));
            }
            result.append(String.format("%02X", value[value.length - 1]));
            return result.toString();
        }
    }

    /**
     * Builds a two-byte array from the given bytes.
     *
     * @param hexDigit1 First byte.
     * @param hexDigit2 Second byte.
     * @return Array holding both bytes in order.
     */
    public static byte[] bytesOf(byte hexDigit1, byte hexDigit2) {
        return new byte[]{hexDigit1, hexDigit2};
    }

    /**
     * Interprets a string as hexadecimal representation of a byte vector.
     *
     * @param value Input string representation of the hex data.
     * @return The output vector of bytes which has been parsed from the input string.
     */
    public static byte[] hexToBytes(String value) {
        // Null, empty and odd-length input all return an empty array, so the caller cannot tell
        // these cases apart.
        if ((value == null) || (value.length() == 0)) {
            return new byte[0];
        }
        // Whitespace is removed before the length check, so "0A 1B" parses as two bytes.
        value = value.replaceAll("\\s", "");
        if (value.length() % 2 != 0) {
            return new byte[0];
        }
        // Upper-casing lets lowercase hex pass the uppercase-only digit check. Locale.ENGLISH
        // keeps this independent of the device locale.
        char[] hexValues = value.toUpperCase(Locale.ENGLISH).toCharArray();
        byte[] result = new byte[hexValues.length / 2];
        for (int bytePos = 0; bytePos < result.length; bytePos++) {
            // The high nibble is shifted by 4, so "3F" gives (3 << 4) + 15 = 63. The compound
            // assignment narrows to byte, so "FF" (255) is stored as -1. Unrecognised characters
            // count as 0, so "G1" gives 0x01.
            result[bytePos] += (hexDigitValue(hexValues[bytePos << 1]) << 4) + hexDigitValue(hexValues[(bytePos << 1) + 1]);
        }
        return result;
    }
}
