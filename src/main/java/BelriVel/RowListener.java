package BelriVel;

/** Receives the rows a SoapResponseReader reads: each row through onRow or prepare, then all rows at the end. */
public interface RowListener {
    default void onRow(ActionContext c) throws ConnectorException {
        prepare(c);
    }

    default void prepare(ActionContext c) throws ConnectorException {
        onRow(c);
    }

    default void onRecords(java.util.ArrayList<RecordSet> rows) throws ConnectorException {
    }
}
