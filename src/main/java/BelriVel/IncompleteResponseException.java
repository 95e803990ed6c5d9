package BelriVel;

/**
 * A played-back response that the test file marks as cut short.
 */
public class IncompleteResponseException extends TestException {

    public IncompleteResponseException(String message) {
        super("Incomplete", message);
    }
}
