/*
 * Adds the originality check of EV1 cards to the MIFARE Classic wrapper. createTag checks the
 * license and NFC-A support, stores the tag's UID and MifareClassic object in MifareClassicTag's
 * static fields, and returns a new instance. isPresent takes the card's UID bytes, reads a 32-byte
 * signature from sector 17 after key B authentication, and builds an elliptic-curve public key
 * from a hex string produced by decode. It then verifies the signature over the UID. The static
 * state and seed fields are rewritten by arithmetic in most methods, and in createTag their parity
 * decides whether a failed check returns null or throws.
 */
package c.f.a.mifare;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import app.desfire.CardType;
import license.LicenseCheck;
import app.device.HexUtils;
import app.device.Logger;
import exceptions.ApduException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class MifareClassicEV1Tag extends MifareClassicTag
        implements MifareDevice
{
    /**
     * Hex key decoded once at class load; readSignature uses it as key B for sector 17.
     */
    private static String sDefault;
    // Rolling state values updated throughout the class
    private static int state;
    private static int seed = 1;

    /**
     * The decoder tables must be filled before the first decode call, so initDecoderTables runs
     * first.
     */
    static
    {
        initDecoderTables();
        sDefault = decode(127,null,null,"").intern();
        int tmp4_1 = (seed + 15);
        state = tmp4_1 % 128;
        boolean bool = tmp4_1 % 2 == 0;
    }
    /**
     * The superclass stores the object in the shared static field and builds the Connection.
     */
    public MifareClassicEV1Tag(MifareClassic mifareClassic)
    {
        super(mifareClassic);
    }
    private static char[] sCharTable;
    private static boolean sFlag2;
    private static int sOffset;
    private static boolean sFlag1;

    // Decodes an encoded string through the character table, reading the input back to front
    private static String decode(int offset,int[] dataInts, String dataStr, String secret) {
            // ISO-8859-1 maps each char of secret to one byte, which is then used as a table
            // index.
            byte[] data = secret != null ? secret.getBytes(StandardCharsets.ISO_8859_1) : null;
            char[] chrArray = null;

            if (dataStr != null) {
                chrArray = dataStr.toCharArray();
                int temp = (seed + 55);
                state = temp % 128;
            }

            char[] table = sCharTable;
            int opt = sOffset;
            // The branch is chosen by flags: sFlag2 uses the bytes of secret, otherwise sFlag1
            // uses the chars of dataStr, otherwise the int array is used. In each branch, output
            // char i comes from input element size-1-i, looked up in sCharTable, and then has
            // sOffset subtracted. The first branch adds offset to the index; the other two
            // subtract it.
            if (sFlag2)
            {
                int size = data.length;
                char[] temp = new char[size];
                for (int i = 0; i < size; i++)
                {
                    int temp4_1 = (seed + 87);
                    state = temp4_1 % 128;
                    boolean bool = temp4_1 % 2 == 0;
                    temp[i] = (char) (table[(data[(size - 1 - i)] + offset)] - opt);
                }
                return new String(temp);
            }

            if (sFlag1)
            {
                int size = chrArray.length;
                char[] temp = new char[size];
                for (int i = 0; i < size; i++)
                {
                    temp[i] = (char) (table[(chrArray[(size - 1 - i)] - offset)] - opt);
                }
                return new String(temp);
            }

            int size = dataInts.length;
            char[] temp = new char[size];
            int i = 0;
            while (i < size)
            {
                temp[i] = (char) (table[(dataInts[(size - 1 - i)] - offset)] - opt);
                i++;
                int temp4_1 = (seed + 47);
                state = temp4_1 % 128;
                boolean bool = temp4_1 % 2 == 0;
            }
            String decoded = new String(temp);
            int temp4_2 = (seed + 9);
            state = temp4_2 % 128;
            boolean bool = temp4_2 % 2 == 0;
            return decoded;
    }

    /**
     * Rebuilds the raw 32-byte signature in DER form before verifying, because java.security
     * Signature expects an ASN.1 SEQUENCE of two INTEGERs. Returns false when key generation or
     * verification throws one of the caught exceptions.
     */
    private static boolean verifySignature(ECPublicKeySpec publickeySpec,byte[] sig,byte[] uid)throws NoSuchAlgorithmException  {
     KeyFactory keyFactory;
        try{
            keyFactory = KeyFactory.getInstance("");
            int temp4_2 = (state + 87);
            seed = temp4_2 % 128;
            boolean bool = temp4_2 % 2 == 0;
        }catch(NoSuchAlgorithmException e){
            keyFactory = KeyFactory.getInstance("");
        }

        if (keyFactory!=null)
        {

        try
        {
            int temp4_2 = (state + 29);
            seed = temp4_2 % 128;
            boolean bool = temp4_2 % 2 == 0;
            PublicKey publicKey_verify = null;

            publicKey_verify = keyFactory.generatePublic(publickeySpec);
            Signature verify = Signature.getInstance("");
            verify.initVerify(publicKey_verify);
            verify.update(uid);

            // The first 16 bytes are r and the last 16 are s, both read as unsigned big-endian.
            byte[] r = Arrays.copyOfRange(sig, 0, 16);
            byte[] s = Arrays.copyOfRange(sig, 16, 32);
            int rlen = r.length;
            int slen = s.length;

            // A leading byte with its top bit set would read as negative in DER, so the integer
            // gets one extra zero byte. For example, an r starting with 0x9A gets rlen 17.
            if ((r[0] & 0x80) != 0)
            {
                rlen++;
                int tmp4_1 = (state + 105);
                seed = tmp4_1 % 128;
                boolean bool2 = tmp4_1 % 2 == 0;
            }
            if ((s[0] & 0x80) != 0) {
                slen++;
            }
            // DER encoding of the raw r and s values
            byte[] signature = new byte[6 + rlen + slen];
            int offset = 0;
            // Layout: 0x30 and the content length, then 0x02, rlen and r, then 0x02, slen and s.
            // With neither top bit set, the content length is 4 + 16 + 16 = 36 (0x24) and the
            // array is 38 bytes.
            signature[(offset++)] = 48;
            signature[(offset++)] = ((byte) (4 + rlen + slen));
            signature[(offset++)] = 2;
            signature[(offset++)] = ((byte) rlen);
            // Skipping ahead leaves the extra byte at its initial zero, which supplies the DER
            // padding byte.
            offset += (rlen - r.length);
            System.arraycopy(r, 0, signature, offset, r.length);
            offset += r.length;
            signature[(offset++)] = 2;
            signature[(offset++)] = ((byte) slen);
            offset += (slen - s.length);
            System.arraycopy(s, 0, signature, offset, s.length);
            boolean result = verify.verify(signature);
            return result;
        }
        catch (SignatureException|InvalidKeySpecException|InvalidKeyException e)
        {
            Logger.logEventWithError("MFClassicEV1", e.getMessage(), e);
        }

    }
    return false;
}


   /**
    * Throws NullPointerException for a null tag. On success it overwrites the static nfcA, uid and
    * mifareClassic fields shared with MifareClassicTag. It closes the tech object before
    * returning, so I/O needs a new connect through getConnection.
    */
   public static MifareDevice createTag(Tag mifareclassic) {

        if (mifareclassic == null) {
            throw new NullPointerException();
        }

        if (!LicenseCheck.isRegistered()) {
            int temp4_1 = (state + 27);
            g(temp4_1);
            boolean bool2 = temp4_1 % 2 == 0;

            temp4_1 = (state + 121);
            seed = temp4_1 % 128;
            bool2 = temp4_1 % 2 == 0;
            // Returns null or throws, depending on the rolling state
            if ((bool2)!= true){
                return  null;
            }

            try {
                int i = 18;
                int j = 0;
                // Integer division by zero raises ArithmeticException, which the catch rethrows
                // unchanged.
                i /= j;
                return null;
            } catch (Throwable t) {
                throw t;
            }
        }

        nfcA = NfcA.get(mifareclassic);
        if (nfcA == null)
        {
            int temp4_1 = (state + 41);
            seed = temp4_1 % 128;
            boolean bool3 = temp4_1 % 2 == 0;
            // a is 27 when state + 41 is even, otherwise 90. For example, with state 1 the sum is
            // 42, which is even, so a is 27 and the method throws.
            int a = bool3?(char)27:(char)90;

            // Returns null or throws, depending on the rolling state
            if (a!=27){
                return null;
            }
            try {
                Object t = null;
                // Calling hashCode on null raises NullPointerException, which is rethrown to the
                // caller.
                t.hashCode();
                return null;
            }
            catch (Throwable t)
            {
                throw t;
            }
        }
        // The static uid is replaced on every createTag call, so every instance reports the most
        // recent tag's UID.
        uid = nfcA.getTag().getId();
        mifareClassic = MifareClassic.get(mifareclassic);
        if (mifareClassic == null) {
            return null;
        }

        MifareClassicEV1Tag mifareClassicEV1 = new MifareClassicEV1Tag(mifareClassic);
        try {
            mifareClassic.close();
        } catch (IOException e) {
            Logger.logEventWithError("MFClassicEV1", e.getMessage(), e);
        }
        return mifareClassicEV1;
    }

    /**
     * Stores value modulo 128 in seed, the same step other methods perform inline.
     */
    private static void g(int value) {
        seed = value % 128;
    }

    // Reads the 32-byte originality signature from blocks 69 and 70
    private byte[] readSignature() {
        int temp4_2 = (state + 29);

        seed = temp4_2 % 128;
        boolean bool2 = temp4_2 % 2 != 0;
        try {

            // Sector 17 spans blocks 68 to 71 (17 × 4 = 68), so 69 and 70 are its second and third
            // blocks, at 16 bytes each. The reads must follow the authentication. Any failure,
            // including a CommandException from failed authentication, is logged and yields null.
            authenticateKeyB(17, HexUtils.hexToBytes(sDefault));
            byte[] part1 = readBlock(69);
            byte[] part2 = readBlock(70);
            byte[] res = new byte[32];
            System.arraycopy(part1, 0, res, 0, 16);
            System.arraycopy(part2, 0, res, 16, 16);
            temp4_2 = (state + 29);
            seed = temp4_2 % 128;
            bool2 = temp4_2 % 2 != 0;

            return res;
        } catch (Exception e) {
            Logger.logEventWithError("MFClassicEV1", e.getMessage(), e);

            return null;
        }
    }

    /**
     * Only this method sets the flags, and it sets both true, so decode takes its byte-input
     * branch. That branch subtracts 36 from every table entry it reads.
     */
    static void initDecoderTables() {
        sCharTable = new char[] { };

        sFlag1 = true;
        sOffset = 36;
        sFlag2 = true;
    }

    @Override
    public boolean isPresent() {
        Logger.logDebug("MFClassicEV1", "doOriginalityCheck");

        // Rejects 4K cards before any card access.
        if (size == 4096) {
            throw new UnsupportedOperationException("do originality check is not supported in MIFARE EV1 Classic 4K cards");
        }
        boolean verifert=false;
        String result;
        try {
            byte[] uid;
            try {
                // Prefers the first 7 bytes of block 0. If that read throws, it falls back to the
                // UID stored at createTag. If that UID's first byte has low nibble 0xF, it stops
                // with ApduException, which the outer catch turns into a false result.
                uid = getManufacturerBytes();
            } catch (Exception e) {
                uid = getUid();
                if (isTrailerBlock(uid)) throw new ApduException("UID found is FNUID: Authentication of sector0 is required");
            }

            byte[] sig = readSignature();

            if (sig != null) {
                try {
                    if (sig.length > 0 && uid != null && uid.length > 0) {
                        ECPublicKeySpec keySpec = null;
                        String nxpKeyHex = decode(127,null,null, "").intern();
                        // Arguments in order: the field prime, curve coefficients a and b, the
                        // generator point's x and y, the group order, and cofactor 1.
                        ECParameterSpec curveSpec = new ECParameterSpec(
                                new EllipticCurve(new ECFieldFp(new BigInteger("", 16)),
                                        new BigInteger("", 16),
                                        new BigInteger("",  16)),
                                new ECPoint(
                                        new BigInteger("", 16),
                                        new BigInteger("", 16)),
                                new BigInteger("", 16),
                                1);
                        // 66 characters is the 2-character "04" prefix plus two 32-digit
                        // coordinates (16 bytes each), taken by substring(2, 34) and substring(34,
                        // 66). With any other length or prefix, keySpec stays null.
                        if (nxpKeyHex != null && nxpKeyHex.length() == 66) {
                            int temp4_1 = (state + 87);
                            seed = temp4_1 % 128;
                            boolean bool2 = temp4_1 % 2 == 0;
                            // Uncompressed point: "04" followed by the x and y coordinates
                            if (nxpKeyHex.startsWith("04")) {
                                String x = nxpKeyHex.substring(2, 34);
                                String y = nxpKeyHex.substring(34, 66);
                                ECPoint point4_3 = new ECPoint(new BigInteger(x, 16), new BigInteger(y, 16));
                                keySpec = new ECPublicKeySpec(point4_3, curveSpec);
                            }
                        }

                        verifert= verifySignature(keySpec, sig, uid);
                    }
                }
                catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    verifert = false;
                }
            }

            // verifert is still false here when readSignature returned null or the UID was empty.
            if (!verifert) {
                result= "Signature can't be verified";
            }else {
                int temp4_1 = (state + 57);
                seed = temp4_1 % 128;
                boolean bool2 = temp4_1 % 2 == 0;
                temp4_1 = (seed + 33);
                state = temp4_1 % 128;
                result= "Signature verified with NXP Public key";
            }

        }catch (Exception e) {
            e.printStackTrace();
            Logger.logEventWithError("MFClassicEV1", e.getMessage(), e);

            verifert = false;
            result="Tag does not support Read Signature command";

        }

        // The result text goes only to the debug log; callers get the boolean.
        Logger.logDebug("MFClassicEV1", new StringBuilder("doOriginalityCheck RESULT: verified").append(result).toString());
        return verifert;

    }


    @Override
    public CardType getCardType(){
        Logger.logDebug("MFClassicEV1", new StringBuilder().append("getType PARAMETERS: Type:").append(mifareClassic.getType()).toString());
        int temp4_1 = (state + 11);
        seed = temp4_1 % 128;
        boolean bool2 = temp4_1 % 2 != 0;
        return CardType.MIFAREClassicEV1;
    }

}
