package BelriVel;

/**
 * An error of the engine, with its code.
 */
public class ServiceException extends OperationException {

    public ServiceException(String code, String message) {
        super(code, message);
    }

    public ServiceException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
