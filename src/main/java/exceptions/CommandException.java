/*
 * Unchecked exception subtype for command errors, holding a message.
 */
package exceptions;

public class CommandException extends TapLinxException {
    public CommandException(String message) {
        super(message);
    }

}
