package BelriVel;

/**
 * Makes the exceptions of errors.
 */
public class ExceptionFactory {

    public static ServiceException create(ErrorInfo error) {
        return ErrorFactory.create(error.getCategory(), error.getMessage());
    }
}
