package BelriVel;

/**
 * An error of a data provider; the base of the engine's errors.
 */
public class ProviderException extends CodedException {

    public ProviderException(String code, String message) {
        super(code, message);
    }

    public ProviderException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
