package BelriVel;

/** Receives each row that an operation called from a script produces. */
public interface OutputHandler {
    /**
     * Called for each row, with the context of the calling script.
     */
    void execute(ScriptExecutionContext ctx, DataMap row) throws OperationException;
}
