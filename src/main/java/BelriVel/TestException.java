package BelriVel;

/**
 * A request that an offline test finds different from its recorded exchange, or a recorded failure played back.
 */
public class TestException extends CommandException {

    public TestException(String code, String message) {
        super(code, message);
    }
}
