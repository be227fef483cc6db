/*
 * Unchecked error without a message, stored when a handshake step fails.
 */
package com.eltetia.android.ota_client.error;

public class OtaException extends RuntimeException {
}
