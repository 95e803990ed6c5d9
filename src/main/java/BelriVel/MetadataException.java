package BelriVel;

/**
 * An error reading the metadata of a service.
 */
public class MetadataException extends ExchangeException {

    public MetadataException(String code, String message) {
        super(code, message);
    }

    public MetadataException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
