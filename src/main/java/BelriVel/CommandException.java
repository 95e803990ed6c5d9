package BelriVel;

/**
 * An error of a command of a script.
 */
public class CommandException extends ServiceException {

    public CommandException(String code, String message) {
        super(code, message);
    }

    public CommandException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
