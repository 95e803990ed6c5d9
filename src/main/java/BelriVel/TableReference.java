package BelriVel;

/**
 * A table a statement names: catalog, schema and name, with its alias.
 */
public interface TableReference {
    /**
     * StatementEvents logs a table by getName.
     */
    String getTableName();

    String getSchema();

    String getName();

    String getAlias();
}
