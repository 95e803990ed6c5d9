package BelriVel;

/** A column a pushdown visitor resolved: its metadata, or the constant text of the other side. */
public class MatchResult {
    public ColumnInfo columnInfo;
    public String name;

    public ColumnInfo getColumnInfo() {
        return columnInfo;
    }
}
