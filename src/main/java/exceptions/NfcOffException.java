/*
 * Unchecked exception with a fixed message reporting that NFC is off.
 */
package exceptions;

public class NfcOffException extends TapLinxException {
    public NfcOffException() {
        super("Nfc is Off!");
    }
}
