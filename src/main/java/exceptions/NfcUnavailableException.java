/*
 * Unchecked exception with a fixed message saying the NFC service is unavailable.
 */
package exceptions;

public class NfcUnavailableException extends TapLinxException {
    public NfcUnavailableException() {
        super("Nfc service is unavailable on this device!");
    }
}
