package BelriVel;

/** An expression that cannot be parsed or evaluated. */
public class ExpressionException extends ServiceException {

    public ExpressionException(String message) {
        super("rsb:expression", message);
    }
}
