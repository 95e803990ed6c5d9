package BelriVel;

/** The columns of the table a query translator decides on. */
public class TableInfo extends TableSchema {

    /**
     * Keeps the array as given.
     */
    public TableInfo(ColumnInfo[] columns) {
        super(columns);
    }
}
