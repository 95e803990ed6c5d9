package BelriVel;

/** Receives the rows that a script pushes out of its context. */
public interface ResultListener {
    void onResult(ExecutionContext2 ctx, DataMap row) throws CodedException;
}
