package BelriVel;

/** An OutputHandler whose rows may come from a child context, such as an included script. */
public interface Executable extends OutputHandler {
    void executeWith(ExecutionContext2 ctx, DataMap row) throws ExecuteException;

    @Override
    default void execute(ExecutionContext2 ctx, DataMap row) throws OperationException {
        executeWith(ctx, row);
    }
}
