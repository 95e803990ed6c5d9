package BelriVel;

/**
 * Makes the exceptions of errors.
 */
public class ExceptionFactory {

    public static ServiceException create(ErrorInfo error) {
        return ErrorFactory.create(error.getCategory(), error.getMessage());
    }

    public static ServiceException create(Exception e) {
        if (e instanceof ServiceException)
            return (ServiceException) e;
        return new ServiceException(ErrorCategory.DATA_SOURCE.name(), StringUtil.describe(e), e);
    }

    public static ServiceException fromError(ErrorInfo error) {
        return create(error);
    }

    public static ServiceException fromThrowable(Exception e) {
        return create(e);
    }

    public static ServiceException createMalformed(ErrorInfo error) {
        return new ServiceException("malformed", error.getMessage());
    }

    public static ServiceException createError(Exception cause, ErrorInfo error) {
        return new ServiceException(error.getCategory().name(), error.getMessage(), cause);
    }
}
