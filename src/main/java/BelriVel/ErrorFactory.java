package BelriVel;

/**
 * Makes the engine's errors.
 */
public class ErrorFactory {

    public static ServiceException create(ErrorCategory category, String message) {
        return new ServiceException(category.name(), message);
    }
}
