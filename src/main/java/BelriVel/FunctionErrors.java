package BelriVel;

/**
 * The errors of the formatters.
 */
public class FunctionErrors {

    /**
     * An error of the function fn, its message formatted with the arguments.
     */
    public static EngineException create(String fn, String msg, Object[] args) {
        // The code is always rsb:formatter, and the message reads "fn: formatted message".
        return new EngineException("rsb:formatter", fn + ": " + SqlMessages.format(msg, args));
    }
}
