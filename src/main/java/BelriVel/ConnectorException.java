package BelriVel;

/**
 * An error of a connector operation, such as an EWS request; the base of the script and engine errors.
 */
public class ConnectorException extends ProviderException {

    public ConnectorException(String code, String message) {
        super(code, message);
    }

    public ConnectorException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
