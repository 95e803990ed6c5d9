package BelriVel;

/**
 * CREATE [TEMP] TABLE t (columns): its name is the word before TABLE (TEMP, LOCAL TEMPORARY, ...), empty for a
 * permanent table.
 */
public class TableStatement extends SqlStatement {
    private final Query table;

    public TableStatement(String keyword, Query table) {
        super(null);
        this.name = keyword;
        this.table = table;
    }

    public void setName(String keyword) {
        this.name = keyword;
    }

    @Override
    public Query getQuery() {
        return table;
    }

    @Override
    public Object clone() {
        TableStatement copy = new TableStatement(name, table);
        copy.getColumns().addAll(getColumns());
        return copy;
    }
}
