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

    public static ServiceException create(Throwable t) {
        return wrap(t);
    }

    public static ServiceException create(ErrorCategory category, String message) {
        return ErrorFactory.create(category, message);
    }

    public static ServiceException wrap(Throwable t) {
        return create(t instanceof Exception ? (Exception) t : new Exception(t));
    }

    public static ServiceException wrap(Exception e, ErrorCategory category) {
        return create(e);
    }

    public static ServiceException fromInfo(ErrorInfo error) {
        return create(error);
    }

    public static ServiceException fromMessage(ErrorInfo error) {
        return create(error);
    }

    public static ServiceException createInvalid(ErrorInfo error) {
        return createMalformed(error);
    }

    public static ServiceException createError(Exception cause, ErrorInfo error) {
        return new ServiceException(error.getCategory().name(), error.getMessage(), cause);
    }
}
