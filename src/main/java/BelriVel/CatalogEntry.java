/*
 * Holds a catalog name and a schema name, set once at construction and returned by the getters.
 */
package BelriVel;

/**
 * A schema of a catalog.
 */
public class CatalogEntry {
    private final String catalogName;
    private final String schemaName;

    public CatalogEntry(String catalogName, String schemaName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
