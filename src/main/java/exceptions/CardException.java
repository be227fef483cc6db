/*
 * Unchecked exception subtype built from a message alone.
 */
package exceptions;

public class CardException extends TapLinxException {
    public CardException(String message) {
        super(message);
    }
}
