/*
 * Root unchecked exception for this library; the subclasses pass a message, and callers may also
 * wrap a cause, with or without a message.
 */
package exceptions;

public class TapLinxException extends RuntimeException {
    public TapLinxException(String message) {
        super(message);
    }

    public TapLinxException(Throwable cause) {
        super(cause);
    }

    public TapLinxException(Throwable cause, String message) {
        super(message, cause);
    }
}
