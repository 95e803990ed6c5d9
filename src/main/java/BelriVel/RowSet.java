/*
 * A RecordSource that keeps its rows in a list. getRows returns that list itself, and clone gives
 * the copy its own list holding the same row objects.
 */
package BelriVel;

import java.util.ArrayList;

/** A record source that holds its rows. */
public class RowSet extends RecordSource {
    private ArrayList<DataRow> rows = new ArrayList<DataRow>();

    public RowSet(ParserContext context) {
        super(context);
    }

    public ArrayList<DataRow> getRows() {
        return rows;
    }

    @Override
    public Object clone() {
        RowSet copy = new RowSet(parserContext);
        copy.copyFrom(this);
        copy.rows.addAll(rows);
        return copy;
    }
}
