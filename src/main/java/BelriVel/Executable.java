package BelriVel;

/** An OutputHandler whose rows may come from a child context, such as an included script. */
public interface Executable extends OutputHandler {
    void executeWith(ScriptExecutionContext ctx, DataMap row) throws ExecuteException;

    /**
     * This forwards to executeWith, so ExecuteException has to be an OperationException or
     * unchecked for this override to be valid.
     */
    @Override
    default void execute(ScriptExecutionContext ctx, DataMap row) throws OperationException {
        executeWith(ctx, row);
    }
}
