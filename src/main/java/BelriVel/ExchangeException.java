package BelriVel;

/**
 * An error of an operation on Exchange or of a script.
 */
public class ExchangeException extends EngineException {

    public ExchangeException(String code, String message) {
        super(code, message);
    }

    public ExchangeException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
