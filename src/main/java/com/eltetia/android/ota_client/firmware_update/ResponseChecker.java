/*
 * Accepts a decrypted lock reply only when it starts with two zero bytes.
 */
package com.eltetia.android.ota_client.firmware_update;

public class ResponseChecker {
    public static boolean isSuccess(byte[] reply) {
        return reply.length >= 2 && reply[0] == 0 && reply[1] == 0;
    }
}
