package BelriVel;

/**
 * Ends an offline test at its first failure: each report throws a TestException with the message.
 */
public class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(String message) throws TestException {
        throw new TestException("Test", message);
    }

    public void report(String message, String expected, String actual) throws TestException {
        report(message + " Expected: [" + expected + "], actual: [" + actual + "].");
    }

    public void report(Exception e) throws TestException {
        if (e instanceof TestException)
            throw (TestException) e;
        report(e.getMessage());
    }
}
