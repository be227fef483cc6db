/*
 * Unchecked exception subtype for reader errors, holding one message.
 */
package exceptions;

public class ReaderException extends TapLinxException {
    public ReaderException(String message) {
        super(message);
    }
}
