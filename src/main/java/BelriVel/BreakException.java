package BelriVel;

/** Thrown by rsb:break to end the enclosing enum, call or select. */
public class BreakException extends ParseException {

    public BreakException(ElementNode element) {
        super("rsb:break", "rsb:break can only be used within an enum, call or select", element);
    }
}
