/*
 * Builds ServiceException values whose code is the name of the ErrorCategory, formatting the
 * message from a pattern when one is given.
 */
package BelriVel;

/**
 * Makes the engine's errors.
 */
public class ErrorFactory {

    public static ServiceException create(ErrorCategory category, String message) {
        return new ServiceException(category.name(), message);
    }

    public static ServiceException create(ErrorCategory category, int code, String format, String arg) {
        return create(category, Messages.format(null, format, new Object[] { arg }));
    }

    /**
     * This overload always uses DATA_SOURCE.
     */
    public static ServiceException create(int code, String format, Object[] args) {
        return create(ErrorCategory.DATA_SOURCE, Messages.format(null, format, args));
    }
}
