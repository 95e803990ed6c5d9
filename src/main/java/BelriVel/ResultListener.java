package BelriVel;
public interface ResultListener { void onResult(ExecutionContext2 ctx, DataMap row) throws CodedException; }
