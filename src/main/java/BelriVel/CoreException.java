package BelriVel;

/**
 * An error of the core of the engine, with its code.
 */
public class CoreException extends ConnectorException {

    public CoreException(String code, String message) {
        super(code, message);
    }

    public CoreException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
