/*
 * Unchecked exception with no message or fields, the type that ConnectionCallbacks.onBleException
 * accepts.
 */
package ble.errors;

public class BleException extends RuntimeException {
}
