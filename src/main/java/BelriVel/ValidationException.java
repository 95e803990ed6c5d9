package BelriVel;

/**
 * A value or an input that is not valid.
 */
public class ValidationException extends TestException {

    public ValidationException(String message) {
        super("Validation", message);
    }
}
