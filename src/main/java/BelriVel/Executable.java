package BelriVel;
public interface Executable extends OutputHandler { void executeWith(ExecutionContext2 ctx, DataMap row) throws ExecuteException;
  default void execute(ExecutionContext2 ctx, DataMap row) throws OperationException { executeWith(ctx, row); } }
