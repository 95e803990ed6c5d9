package BelriVel;

/**
 * A link of a chain of tables a query reads through: the table of this link and the link before it.
 */
public class TableLink {
    private final TableLink parent;
    private final Query table;

    /**
     * Each link knows only the one before it, so a chain is walked backwards through getParent.
     */
    public TableLink(TableLink parent, Query table) {
        this.parent = parent;
        this.table = table;
    }

    public TableLink getParent() {
        return parent;
    }

    public Query getTable() {
        return table;
    }
}
