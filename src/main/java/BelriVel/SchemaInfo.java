package BelriVel;

/**
 * The columns of the rows a plan reads.
 */
public class SchemaInfo {
    private final ColumnInfo[] columns;

    public SchemaInfo(ColumnInfo[] columns) {
        this.columns = columns;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }
}
