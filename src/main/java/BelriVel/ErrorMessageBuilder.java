package BelriVel;

/**
 * Makes the engine error that reports a failure with its message.
 */
public class ErrorMessageBuilder {

    public static ServiceException create(Exception cause, MessageBuilder message) {
        return new ServiceException(message.getCategory().name(), message.getMessage(), cause);
    }
}
