package BelriVel;

/**
 * A value or an input that is not valid.
 */
public class ValidationException extends CommandException {

    public ValidationException(String message) {
        super("Validation", message);
    }
}
