package BelriVel;

import java.util.ArrayList;

/** A RowListener that takes all rows at the end through onRows. */
public interface ResultHandler extends RowListener {
    @Override
    default void onRecords(ArrayList<RecordSet> rows) throws ConnectorException {
        onRows(rows);
    }

    default void onRows(ArrayList<RecordSet> rows) throws ConnectorException {
    }
}
