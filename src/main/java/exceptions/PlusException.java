/*
 * Unchecked exception subtype for the plus package, holding a message.
 */
package exceptions;

public class PlusException extends TapLinxException {
    public PlusException(String message) {
        super(message);
    }

}
