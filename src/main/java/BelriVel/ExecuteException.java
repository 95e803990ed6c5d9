package BelriVel;

/**
 * An error of the execution of a statement.
 */
public class ExecuteException extends ServiceException {

    public ExecuteException(String code, String message) {
        super(code, message);
    }

    public ExecuteException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
