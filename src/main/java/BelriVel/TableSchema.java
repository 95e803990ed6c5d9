package BelriVel;

/**
 * A table's schema: its columns.
 */
public class TableSchema {
    private ColumnInfo[] columns;

    public TableSchema() {
        this(new ColumnInfo[0]);
    }

    public TableSchema(ColumnInfo[] columns) {
        // Kept as given, so changes to the caller's array show here until a column is added.
        this.columns = columns;
    }

    public ColumnInfo[] getColumns() {
        return this.columns;
    }

    /** The column of that name in any case; null when there is none. */
    public ColumnInfo getColumn(String name) {
        for (ColumnInfo c : columns)
            if (c.getName().equalsIgnoreCase(name))
                return c;
        return null;
    }

    public boolean hasColumn(String name) {
        return getColumn(name) != null;
    }

    public void addColumn(ColumnInfo column) {
        // Copies into an array one longer, e.g. 3 columns become 4; arrays returned by getColumns
        // before stay as they were.
        ColumnInfo[] more = java.util.Arrays.copyOf(columns, columns.length + 1);
        more[columns.length] = column;
        columns = more;
    }
}
