package BelriVel;

/**
 * A column of a table that refers to a column of another table.
 */
public class Relation {
    public String whereClause;
    private final String column;
    private final String table;
    private final String reference;

    public Relation(String column, String table, String reference) {
        this.column = column;
        this.table = table;
        this.reference = reference;
    }

    public String getColumn() {
        return column;
    }

    public String getTable() {
        return table;
    }

    public String getReference() {
        return reference;
    }
}
