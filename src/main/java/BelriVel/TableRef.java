package BelriVel;

/** The definition of a table a statement names: its catalog, the table's name. */
public class TableRef {
    private final String catalog;

    public TableRef(String catalog) {
        this.catalog = catalog;
    }

    public String getCatalog() {
        return catalog;
    }
}
