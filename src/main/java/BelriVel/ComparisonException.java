package BelriVel;

/**
 * A value of a request that differs from the recorded one: what was expected and what was sent.
 */
public class ComparisonException extends Exception {
    public String message;
    public String expected;
    public String actual;

    public ComparisonException(String message, String expected, String actual) {
        super(message);
        this.message = message;
        this.expected = expected;
        this.actual = actual;
    }
}
