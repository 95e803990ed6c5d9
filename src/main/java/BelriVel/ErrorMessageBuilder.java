/*
 * Turns messages, ErrorInfo records and caught errors into ServiceException values, mostly by
 * delegating to ExceptionFactory.
 */
package BelriVel;

/**
 * Makes the engine error that reports a failure with its message.
 */
public class ErrorMessageBuilder {

    public static ServiceException create(Exception cause, MessageBuilder message) {
        // This overload keeps the cause and takes the category and message from the
        // MessageBuilder.
        return new ServiceException(message.getCategory().name(), message.getMessage(), cause);
    }

    public static ServiceException create(ErrorInfo message) {
        // The ErrorInfo's code is not carried into the exception.
        return ExceptionFactory.create(message);
    }

    public static ServiceException createException(ErrorInfo message) {
        return create(message);
    }

    public static ServiceException toException(ErrorInfo message) {
        return create(message);
    }

    public static ServiceException create(Throwable e) {
        // The cast requires an Exception; wrap accepts any Throwable.
        return ExceptionFactory.create((Exception) e);
    }

    public static ServiceException logError(Exception e) {
        return ExceptionFactory.create(e);
    }

    public static ServiceException fromMessage(ErrorInfo message) {
        return create(message);
    }

    public static ServiceException wrap(Throwable t) {
        return ExceptionFactory.wrap(t);
    }
}
