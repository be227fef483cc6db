/*
 * Decodes one raw access log record into index, key, epoch milliseconds and status code, and maps
 * the code onto a Status value.
 */
package com.eltetia.android.ota_client.access_log;

import ble.hex.HexUtil;

import java.util.Arrays;

public abstract class LogEntry 
{
    /**
     * Byte layout: 0-1 index, 2-9 key, 10-13 time and 14 status, with multi-byte fields
     * big-endian. copyOfRange zero-pads ranges past the end, so a 14-byte array decodes with
     * status 00, but anything shorter makes it throw.
     */
    public static LogEntry parse(final byte[] byteArray) {
        final byte[] indexBytes = Arrays.copyOfRange(byteArray, 0, 2);
        final byte[] keyBytes = Arrays.copyOfRange(byteArray, 2, 10);
        final byte[] dateBytes = Arrays.copyOfRange(byteArray, 10, 14);
        final byte[] statusByte = Arrays.copyOfRange(byteArray, 14, 15);
        // Example: bytes 01 02 give 1*256 + 2 = 258.
        final int index = (indexBytes[0] & 0xff) * 0x100 + (indexBytes[1] & 0xff);
        final String key = HexUtil.toHex(keyBytes);
        // Shift by 24 bits == * 16777216
        // Shift by 16 bits == * 65536
        // Shift by 8 bits == * 256
        final long date = ((dateBytes[0] & 0xFF) * 16777216 + (dateBytes[1] & 0xFF) * 65536 + (dateBytes[2] & 0xFF) * 256 + (dateBytes[3] & 0xFF) + 1483228800L) * 1000;
        return new LogEntryValue(index, key, date, HexUtil.toHex(statusByte));
    }

    public abstract int getIndex();
    public abstract String getKey();
    public abstract long getDate();
    public abstract String getStatusCode();
    public Status getStatus() {
        return Status.fromCode(getStatusCode());
    }

    enum Status {
    	OPEN_OK("30"), OPEN_FAILED("31"),
        OTA_MODE_OK("32"), OTA_MODE_FAILED("33"),
        NFC_OPEN_OK("4B"), NFC_OPEN_FAILED("4C"),
        NFC_UID_OPEN_OK("4E"), NFC_UID_OPEN_FAILED("4D"),
    	NFC_INST_LOCK_OK("5A"), NFC_INST_LOCK_FAIL("58"),
        UNKNOWN("");

        String code;

        Status(String code) {
            this.code = code;
        }

        /**
         * Linear search by exact string match; unmatched codes yield UNKNOWN.
         */
        public static Status fromCode(final String code) {
            for (final Status value : Status.values()) {
                if (value.code.equals(code)) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }
}
