package BelriVel;
public interface OutputHandler { void execute(ExecutionContext2 ctx, DataMap row) throws OperationException; }
