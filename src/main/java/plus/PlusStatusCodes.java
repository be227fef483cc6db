/*
 * Holds two lookup tables: ISO status-word texts keyed by StatusKey, and texts for single status
 * bytes keyed by Byte, which unwrapResponse uses for its error message. ACK_OK (0x90) is the
 * success byte that unwrapResponse accepts alongside 0xAF.
 */
package plus;

import java.util.HashMap;
import java.util.Map;

final class PlusStatusCodes {
    /**
     * Entries with SW2 0 match only that exact pair, such as 6D 00, not every status word that
     * starts with the same SW1.
     */
    @SuppressWarnings("serial")
    private static Map<PlusSession.StatusKey, String> statusMessages = new HashMap<PlusSession.StatusKey, String>() {{


        put(new PlusSession.StatusKey((byte) 0x62, (byte) 0x82),
                "End of file reached before reading Le bytes");
        put(new PlusSession.StatusKey((byte) 0x65, (byte) 0x81),
                "Memory failure (unsuccessful updating)");
        put(new PlusSession.StatusKey((byte) 0x67, (byte) 0),
                "Wrong length");
        put(new PlusSession.StatusKey((byte) 0x69, (byte) 0x82),
                "File access not allowed");
        put(new PlusSession.StatusKey((byte) 0x69, (byte) 0x85),
                "File empty / Access conditions not satisfied");
        put(new PlusSession.StatusKey((byte) 0x6A, (byte) 0x82),
                "Wrong parameters P1 and/or P2 / Application not found / File not found");
        put(new PlusSession.StatusKey((byte) 0x6A, (byte) 0x86),
                "Wrong parameters P1 and/or P2 / File not found");
        put(new PlusSession.StatusKey((byte) 0x6A, (byte) 0x87),
                "Wrong parameters Lc inconsistent with P1-P2");
        put(new PlusSession.StatusKey((byte) 0x6B, (byte) 0),
                "Wrong parameters P1 and/or P2 / Wrong length");
        put(new PlusSession.StatusKey((byte) 0x6C, (byte) 0),
                "File not found / Wrong Le field");
        put(new PlusSession.StatusKey((byte) 0x6D, (byte) 0),
                "Instruction not supported");
        put(new PlusSession.StatusKey((byte) 0x6E, (byte) 0),
                "Wrong CLA");
        put(new PlusSession.StatusKey((byte) 0x6F, (byte) 0),
                "No precise diagnostics");
        put(new PlusSession.StatusKey((byte) 0x90, (byte) 0),
                "Correct execution");
    }};
    /**
     * These are single status bytes, not status words; ackIso3 and extensionError share the value
     * 10.
     */
    private static byte nack1 = 1, nack4 = 4, nack5 = 5, ackIso3 = 10;
    /**
     * As a signed byte 0x90 is -112, and unwrapResponse compares it byte to byte with response[0].
     */
    static byte ACK_OK = (byte) 0x90;
    private static byte authError = 6, overflowError = 7, macError = 8;
    static byte STATUS_NOT_ACK = 9;
    private static byte extensionError = 10, invalidCommandError = 11, formatError = 12, genericError = 15;
    /**
     * Lookups autobox the byte and match by value; a byte absent from the table, such as 0x02,
     * returns null, so the error reads "Response : null".
     */
    static Map<Byte, String> ackMessages = new HashMap<Byte, String>() {{
        put((byte) 0x00, "Not Acknowledge 0");
        put(nack1, "Not Acknowledge 1");
        put(nack4, "Not Acknowledge 4");
        put(nack5, "Not Acknowledge 5");
        put(ackIso3, "Acknowledge ISO3");
        put(ACK_OK, "Acknowledge ISO4");
        put(authError, "Authentication Error");
        put(overflowError, "Command Overflow Error");
        put(macError, "MAC Error");
        // STATUS_NOT_ACK (9) maps to this text.
        put(STATUS_NOT_ACK, "Blocknumber Error");
        // This uses the same key 10 as ackIso3, so this later put replaces "Acknowledge ISO3", and
        // looking up 10 returns "Extension Error".
        put(extensionError, "Extension Error");
        put(invalidCommandError, "Invalid Command Error");
        put(formatError, "Format Error");
        put(genericError, "Generic Error");
    }};

}
