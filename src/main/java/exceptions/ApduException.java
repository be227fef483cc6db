/*
 * Unchecked exception subtype that carries only a message string.
 */
package exceptions;

public class ApduException extends TapLinxException  {
    public ApduException(String message) {
        super(message);
    }
}
