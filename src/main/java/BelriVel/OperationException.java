package BelriVel;

/**
 * An error of an operation a script calls.
 */
public class OperationException extends MetadataException {

    public OperationException(String code, String message) {
        super(code, message);
    }

    public OperationException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
