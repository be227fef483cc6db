/*
 * Unchecked exception that PlusSession.unwrapResponse throws for an empty response or a rejected
 * status byte.
 */
package exceptions;

public class ResponseException extends TapLinxException {
    public ResponseException(String message) {
        super(message);
    }

}
