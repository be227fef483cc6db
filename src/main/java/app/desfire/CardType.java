/*
 * Lists the card types the detectors can return. Each constant is built with two labels, and
 * getDisplayName returns the first one. Several constants share that first label, so the label
 * alone does not tell them apart. For example, UltralightEV1_11 and UltralightEV1_21 both display
 * as "Ultralight EV1". A static block runs once when the enum initializes and maps each display
 * name to a constant.
 */
package app.desfire;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum CardType {
    DESFireEV1("DESFire EV1", "DESFire EV1"),
    DESFireEV2("DESFire EV2", "DESFire EV2"),
    MIFAREIdentity("MIFARE Identity", "MIFARE Identity"),
    Ultralight("Ultralight", "Ultralight"),
    UltralightC("Ultralight C", "Ultralight C"),
    UltralightEV1_11("Ultralight EV1", "Ultralight EV1 [MF0UL11]"),
    UltralightEV1_21("Ultralight EV1", "Ultralight EV1 [MF0UL21]"),
    NTag203X("NTAG203x", "NTAG203x"),
    NTag210("NTAG210", "NTAG210"),
    NTag210u("NTAG210u", "NTAG210u"),
    NTag213("NTAG213", "NTAG213"),
    NTag212("NTAG212", "NTAG212"),
    NTag215("NTAG215", "NTAG215"),
    NTag216("NTAG216", "NTAG216"),
    NTag213F("NTAG213F", "NTAG213F"),
    NTag216F("NTAG216F", "NTAG216F"),
    NTagI2C1K("NTAGI2C", "NTAGI2C 1K"),
    NTagI2C2K("NTAGI2C", "NTAGI2C 2K"),
    NTagI2CPlus1K("NTAGI2C Plus", "NTAGI2C Plus 1K"),
    NTagI2CPlus2K("NTAGI2C Plus", "NTAGI2C Plus 2K"),
    NTag413DNA("NTAG413 DNA", "NTAG413 DNA"),
    NTag213TagTamper("NTAG213 Tag Tamper", "NTAG213 Tag Tamper"),
    UnknownCard("Unknown Card", "Unknown Card"),
    MIFAREClassic("MIFARE Classic", "MIFARE Classic"),
    MIFAREClassicEV1("MIFARE Classic EV1", "MIFARE Classic EV1"),
    ICodeSLI("ICODE SLI", "ICODE SLI"),
    ICodeSLIL("ICODE SLIL", "ICODE SLIL"),
    ICodeSLIS("ICODE SLIS", "ICODE SLIS"),
    ICodeSLIX("ICODE SLIX", "ICODE SLIX"),
    ICodeSLIX2("ICODE SLIX2", "ICODE SLIX2"),
    ICodeSLIXL("ICODE SLIXL", "ICODE SLIXL"),
    ICodeSLIXS("ICODE SLIXS", "ICODE SLIXS"),
    ICodeDNA("ICODE DNA", "ICODE DNA"),
    NTAG5Boost("NTAG5 BOOST", "NTAG5 Boost"),
    NTAG5Link("NTAG5 LINK", "NTAG5 Link"),
    NTAG5Switch("NTAG5 SWITCH", "NTAG5 Switch"),
    PlusSL3("Plus SL3", "Plus SL3"),
    PlusSL0("Plus SL0", "Plus SL0"),
    PlusSL1("Plus SL1", "Plus SL1"),
    PlusEV1SL3("PlusEV1 SL3", "PlusEV1 SL3"),
    PlusEV1SL0("PlusEV1 SL0", "PlusEV1 SL0"),
    PlusEV1SL1("PlusEV1 SL1", "PlusEV1 SL1"),
    UltralightNano_40("Ultralight Nano", "Ultralight Nano [MF0UN00]"),
    UltralightNano_48("Ultralight Nano", "Ultralight Nano [MF0UN10]"),
    DESFireLight("DESFire Light", "DESFire Light"),
    NTAG424DNA("NTAG424 DNA", "NTAG424 DNA"),
    NTAG424DNATagTamper("NTAG424 DNA Tag Tamper", "NTAG424 DNA Tag Tamper");

    /**
     * Every constant's constructor overwrites this empty default, so no constant ends up with an
     * empty name.
     */
    private String displayName = "";

    /**
     * Only shortLabel is assigned, so the display name of NTAG5Boost is "NTAG5 BOOST" and not the
     * differently cased "NTAG5 Boost".
     */
    CardType(String shortLabel, String fullLabel) {
        displayName = shortLabel;
    }

    /**
     * Final, so no constant body can override how the display name is read.
     */
    public final String getDisplayName() {
        return this.displayName;
    }

    static {
        // ConcurrentHashMap rejects null keys, but every constant passes a non-null literal label,
        // so put cannot fail here.
        Map<String, CardType> cardTypeMap = new ConcurrentHashMap<>();
        CardType[] types;
        int count = (types = values()).length;

        for(int index = 0; index < count; ++index) {
            CardType type = types[index];
            // When two constants share a display name, the later one replaces the earlier one. For
            // example, "NTAGI2C" ends up mapped to NTagI2C2K, not NTagI2C1K.
            cardTypeMap.put(type.getDisplayName(), type);
        }
        Collections.unmodifiableMap(cardTypeMap);
    }
}
