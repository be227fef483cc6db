package com.eltetia.android.ota_client.firmware_update;

public class ResponseChecker {
    /**
     * Success means at least two bytes, both zero. A shorter array always counts as failure.
     */
    public static boolean isSuccess(byte[] bArr) {
        return bArr.length >= 2 && bArr[0] == 0 && bArr[1] == 0;
    }
}
