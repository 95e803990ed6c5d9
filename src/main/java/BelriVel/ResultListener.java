package BelriVel;

import java.util.ArrayList;

/** Receives the rows that a script pushes out of its context; as a RowListener, the rows of a response. */
public interface ResultListener extends RowListener {
    default void onResult(ScriptExecutionContext ctx, DataMap row) throws CodedException {
    }

    @Override
    default void prepare(ActionContext c) throws ConnectorException {
        // As a RowListener, prepare only forwards to afterExecute, so an implementation needs to
        // override afterExecute alone.
        afterExecute(c);
    }

    default void afterExecute(ActionContext c) throws ConnectorException {
    }

    @Override
    default void onRecords(ArrayList<RecordSet> rows) throws ConnectorException {
        // Record sets are handed to setResults unchanged.
        setResults(rows);
    }

    default void setResults(ArrayList<RecordSet> rows) throws ConnectorException {
    }
}
