package BelriVel;

/**
 * The options of a statement's execution.
 */
public class ExecOptions {

    public ExecOptions() {
    }
}
