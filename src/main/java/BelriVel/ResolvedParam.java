package BelriVel;

/** One side of a condition ColumnMapper.resolveFilter resolved: a name (column name or constant text) and its column. */
public class ResolvedParam {
    /**
     * Both fields are public and set directly; the getters only read them.
     */
    public String name;
    public ColumnInfo column;

    public String getName() {
        return name;
    }

    public ColumnInfo getColumn() {
        return column;
    }
}
