package BelriVel;

/**
 * An error of a data provider.
 */
public class ProviderException extends ServiceException {

    public ProviderException(String code, String message) {
        super(code, message);
    }

    public ProviderException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
