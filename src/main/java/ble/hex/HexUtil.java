/*
 * Converts between byte arrays and uppercase hex strings, and joins byte arrays. copyOf is a
 * reflective resize helper used by concat.
 */
package ble.hex;

import java.lang.reflect.Array;

public class HexUtil {
    private static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Creates an array of the same component type and copies the shorter of the two lengths. Any
     * extra slots keep default values.
     */
    private static <T> T copyOf(T original, int newLength) {
        int oldLength = Array.getLength(original);
        Class<?> componentClz = original.getClass().getComponentType();
        Object copy = Array.newInstance(componentClz, newLength);
        int numToCopy = Math.min(oldLength, newLength);
        if(numToCopy > 0) {
            System.arraycopy(original, 0, copy, 0, numToCopy);
        }
        return (T) copy;
    }


    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            int len = bytes.length;
            char[] out = new char[len * 2];

            for (int i = 0; i < bytes.length; ++i) {
                int bite = bytes[i] & 255;
                // The high nibble comes first, so the byte -1 becomes 255 and then "FF".
                out[i * 2] = HEX_CHARS[bite >>> 4];
                out[i * 2 + 1] = HEX_CHARS[bite & 15];
            }

            return new String(out);
        }
    }

    public static byte[] fromHex(String source) {
        int len = source.length();
        // An odd-length input gets a leading zero, so "ABC" becomes "0ABC", which gives {0x0A,
        // 0xBC}.
        if(len % 2 == 1) {
            source = "0"+source;
            len += 1;
        }

        byte[] bytes = new byte[len / 2];

        for(int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte)((Character.digit(source.charAt(i), 16) << 4) + Character.digit(source.charAt(i + 1), 16));
        }

        return bytes;
    }

    public static byte[] concat(byte[]... arrays)
    {
        // Null arguments are skipped. If every argument is null or none are passed, the result is
        // null rather than an empty array.
        byte[] result = null;
        for(byte[] array:arrays){
            if(array != null){
                if(result == null){
                    result = new byte[array.length];
                }else{
                    result = HexUtil.copyOf(result, result.length + array.length);
                }
                // Each array is written at the end of the newly grown result. For example,
                // concat({1,2}, null, {3}) gives {1,2,3}.
                System.arraycopy(array, 0, result, result.length - array.length, array.length);
            }
        }
        return result;
    }
}
