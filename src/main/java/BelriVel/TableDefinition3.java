package BelriVel;

/**
 * A table's schema: its columns.
 */
public class TableDefinition3 {
    private ColumnInfo[] columns;

    public TableDefinition3() {
        this(new ColumnInfo[0]);
    }

    public TableDefinition3(ColumnInfo[] columns) {
        this.columns = columns;
    }

    public ColumnInfo[] getColumns() {
        return this.columns;
    }
}
