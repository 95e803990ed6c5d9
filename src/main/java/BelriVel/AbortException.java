package BelriVel;

/** The error of an operation that was aborted before it finished. */
public class AbortException extends ServiceException {
    public final Object source;

    public AbortException(Object source) {
        super("rsb:abort", "The operation was aborted.");
        this.source = source;
    }
}
