package BelriVel;

/**
 * What is known of a table of a query: its columns.
 */
public class QueryMetadata {
    private final ColumnInfo[] columns;

    public QueryMetadata(ColumnInfo[] columns) {
        this.columns = columns;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }
}
