/*
 * Maps the running app's package name to a replacement string. resolvePackageName compares
 * packageInfo.packageName against three fixed names, ignoring case. On a match it returns an
 * interned string that decodeText builds from fixed arguments; otherwise it falls through to
 * supportedPackageName. decodeText shifts each of the first byteSize characters by offset minus
 * key, then optionally rotates the array left and reverses it. The static counters branchSeed and
 * branchCounter are shared by both methods, advanced modulo 128 on each pass, and their parity
 * selects between paired branches.
 */
package app.desfire;

import android.content.pm.PackageInfo;

final class PackageNameResolver {
    /**
     * Subtracted from every shifted character, so the net shift applied is offset minus 53.
     */
    private static int key = 53;
    /**
     * Static state shared across all calls; each update reduces it modulo 128, keeping it in 0 to
     * 127.
     */
    private static int branchCounter;
    private static int branchSeed = 1;

    // Shifts each character by the offset less the key, then optionally rotates and reverses the result
    private static String decodeText(int offset, int byteSize, boolean blReverse, String textData, int keyRotation) {
        Object source = textData;
        int step = branchSeed + 77;
        branchCounter = step % 128;
        int parity = step % 2;
        int reverseIndex = 0;
        convert: {
            if (parity != 0) {
                int marker;
                try {
                    int trap = 44 / 0;
                    marker = textData != null ? 71 : 48;
                } catch (Throwable e) {
                    throw e;
                }
                if (marker != 71) {
                    break convert;
                }
            } else if (textData == null) {
                break convert;
            }
            int next = branchCounter + 43;
            branchSeed = next % 128;
            int marker = next % 2 == 0 ? 92 : 17;
            source = textData.toCharArray();
            if (marker == 92) {
                try {
                    int trap = 46 / 0;
                } catch (Throwable e) {
                    throw e;
                }
            }
        }
        char[] input = (char[]) source;
        char[] shifted = new char[byteSize];
        // Example: with offset 123, a character of value 100 becomes 100 + 123 - 53 = 170; the
        // char arithmetic wraps results into 0 to 65535.
        for (int index = 0; index < byteSize; index++) {
            shifted[index] = (char) (input[index] + offset);
            shifted[index] -= key;
        }
        // This performs a left rotation by keyRotation. With byteSize 5 and keyRotation 2, split
        // is 3, so a,b,c,d,e becomes c,d,e,a,b. keyRotation must not exceed byteSize, or split
        // goes negative and arraycopy throws.
        if (keyRotation > 0) {
            char[] copy = new char[byteSize];
            System.arraycopy(shifted, 0, copy, 0, byteSize);
            int split = byteSize - keyRotation;
            System.arraycopy(copy, 0, shifted, split, keyRotation);
            System.arraycopy(copy, keyRotation, shifted, 0, split);
        }
        char[] result;
        // Reversal runs after rotation, so the two combine: a,b,c,d,e rotated by 2 and then
        // reversed gives b,a,e,d,c.
        if (blReverse) {
            result = new char[byteSize];
            int next = branchSeed + 67;
            branchCounter = next % 128;
            if (next % 2 != 0) {}
            while (reverseIndex < byteSize) {
                result[reverseIndex] = shifted[byteSize - reverseIndex - 1];
                reverseIndex++;
                int counter = branchCounter + 9;
                branchSeed = counter % 128;
                int counterParity = counter % 2;
            }
        } else {
            result = shifted;
        }
        return new String(result);
    }

    // Maps known package names to decoded values; any other package gets the fallback
    static String resolvePackageName(PackageInfo packageInfo, String supportedPackageName) {
        int step = branchSeed + 41;
        branchCounter = step % 128;
        tagWriter: {
            if ((step % 2 != 0 ? 0 : 1) != 0) {
                if ((packageInfo.packageName != null ? 51 : 64) != 51) {
                    break tagWriter;
                }
            } else {
                String packageName = packageInfo.packageName;
                int marker;
                try {
                    // Always throws NullPointerException
                    ((PackageNameResolver) null).superHashCode();
                    marker = packageName != null ? 93 : 44;
                } catch (Throwable e) {
                    throw e;
                }
                if (marker != 93) {
                    break tagWriter;
                }
            }
            // First entry: 32 characters with a net shift of 123 - 53 = 70, a left rotation of 15,
            // then reversal.
            if (packageInfo.packageName.equalsIgnoreCase("com.nxp.nfc.tagwriter")) {
                int next = branchSeed + 101;
                branchCounter = next % 128;
                int nextParity = next % 2;
                return decodeText(123, 32, true,
                        "",
                        15).intern();
            }
        }
        // Second entry: net shift of 120 - 53 = 67 and a rotation of 20, with no reversal.
        if ((packageInfo.packageName != null ? 99 : 50) == 99) {
            int next = branchSeed + 53;
            branchCounter = next % 128;
            if ((next % 2 != 0 ? 1 : 0) != 1) {
                if (packageInfo.packageName.equalsIgnoreCase("com.nxp.mifaresdksample")) {
                    return decodeText(120, 32, false,
                            "",
                            20).intern();
                }
            } else {
                boolean knownPackage = packageInfo.packageName.equalsIgnoreCase("com.nxp.mifaresdksample");
                int marker;
                try {
                    ((PackageNameResolver) null).superHashCode();
                    marker = knownPackage ? 0 : 1;
                } catch (Throwable e) {
                    throw e;
                }
                if (marker != 1) {
                    return decodeText(120, 32, false,
                            "",
                            20).intern();
                }
            }
        }
        // Third entry: net shift of 117 - 53 = 64 and a rotation of 13, with no reversal; the null
        // test short-circuits before equalsIgnoreCase.
        if ((packageInfo.packageName != null ? 0 : 1) != 1 && packageInfo.packageName.equalsIgnoreCase("com.nxp.mifareclient")) {
            String decoded = decodeText(117, 32, false,
                    "",
                    13).intern();
            int next = branchCounter + 85;
            branchSeed = next % 128;
            if (next % 2 == 0) {
                try {
                    int trap = 4 / 0;
                    return decoded;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return decoded;
        }
        // Reached when no entry matched; the caller's value comes back unchanged.
        return supportedPackageName;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
