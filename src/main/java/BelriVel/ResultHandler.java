/*
 * Chains default methods so an implementer overrides only the step it needs: a row goes through
 * onRow, writeParameters and checkForErrors to commitRow, and a row list through onRecords and
 * onRows to setResults, which does nothing.
 */
package BelriVel;

import java.util.ArrayList;

/** A RowListener under the names the EWS operations give its methods. */
public interface ResultHandler extends RowListener {
    @Override
    default void onRow(ActionContext c) throws ConnectorException {
        writeParameters(c);
    }

    default void writeParameters(ActionContext c) throws ConnectorException {
        checkForErrors(c);
    }

    default void checkForErrors(ActionContext c) throws ConnectorException {
        c.commitRow();
    }

    @Override
    default void onRecords(ArrayList<RecordSet> rows) throws ConnectorException {
        onRows(rows);
    }

    default void onRows(ArrayList<RecordSet> rows) throws ConnectorException {
        // The raw cast hands over the same list unchecked.
        setResults((ArrayList) rows);
    }

    default void setResults(ArrayList<ResultRow> rows) throws ConnectorException {
    }
}
