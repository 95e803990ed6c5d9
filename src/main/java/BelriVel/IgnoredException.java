package BelriVel;

/** An error that the logger does not record. */
public class IgnoredException extends ServiceException {

    public IgnoredException(String code, String message) {
        super(code, message);
    }
}
