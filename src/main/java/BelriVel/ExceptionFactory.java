/*
 * Turns errors into ServiceException values. ErrorInfo records keep their category and message,
 * and other exceptions are wrapped as DATA_SOURCE errors with their description and cause.
 * CoreException codes are checked to decide whether an HTTP call may be retried.
 */
package BelriVel;

/**
 * Makes the exceptions of errors.
 */
public class ExceptionFactory {

    public static ServiceException create(ErrorInfo error) {
        return ErrorFactory.create(error.getCategory(), error.getMessage());
    }

    public static ServiceException create(Exception e) {
        // An existing ServiceException is returned as is, so wrapping twice adds no layer.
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

    /** Throws the error as the engine's exception. */
    public static void handle(Exception e) throws ServiceException {
        throw create(e);
    }

    public static ServiceException invalidInput(ErrorInfo error) {
        return createMalformed(error);
    }

    public static ServiceException createMalformed(ErrorInfo error) {
        // Malformed-input errors use the fixed code malformed instead of a category name.
        return new ServiceException("malformed", error.getMessage());
    }

    public static ServiceException create(Throwable t) {
        return wrap(t);
    }

    public static ServiceException create(ErrorCategory category, String message) {
        return ErrorFactory.create(category, message);
    }

    public static ServiceException wrap(Throwable t) {
        // Casting, or wrapping a non-Exception such as an Error, makes the call resolve to
        // create(Exception) instead of back to create(Throwable).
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

    /** The error as one worth retrying (the server could not be reached, or answered 429 or 503); null otherwise. */
    public static CoreException getRetryable(Exception e) {
        // Anything that is not a CoreException gets an empty code and so yields null.
        String code = e instanceof CoreException ? ((CoreException) e).getCode() : "";
        return "http:io".equals(code) || "http:429".equals(code) || "http:503".equals(code) ? (CoreException) e : null;
    }

    /** The milliseconds the server's Retry-After asked to wait; 0 when it gave none. */
    public static int getRetryAfter(CoreException e) {
        // The header value is in seconds: a message with Retry-After: 5 gives 5000, and a null
        // message becomes "null" and gives 0.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Retry-After: (\\d+)").matcher(String.valueOf(e.getMessage()));
        return m.find() ? Integer.parseInt(m.group(1)) * 1000 : 0;
    }

    public static CoreException copy(CoreException e) {
        // The copy keeps the code and message and holds the original as its cause.
        return new ServiceException(e.getCode(), e.getMessage(), e);
    }

    public static CoreException toClientException(CoreException e) {
        return e;
    }
}
