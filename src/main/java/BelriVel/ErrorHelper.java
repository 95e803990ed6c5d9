package BelriVel;

/**
 * Makes the errors of the EWS operations from a message pattern and its argument.
 */
public class ErrorHelper {

    public static ServiceException create(ErrorCategory category, int code, String format, String arg) {
        return ErrorFactory.create(category, code, format, arg);
    }

    public static ServiceException newException(ErrorCategory category, int code, String format, String arg) {
        return create(category, code, format, arg);
    }
}
