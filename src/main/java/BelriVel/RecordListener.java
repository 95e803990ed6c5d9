package BelriVel;

/** A RowListener whose rows come through processRow. */
public interface RecordListener extends RowListener {
    void processRow(ActionContext c) throws ConnectorException;

    @Override
    default void prepare(ActionContext c) throws ConnectorException {
        processRow(c);
    }
}
