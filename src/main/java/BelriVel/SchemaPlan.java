/*
 * Serves a query's column list without running it. Each select item becomes a VARCHAR column named
 * by its alias or name, replaced by the matching column of the table's definition from
 * setColumnTypes when one exists. The rows handed to the constructor are read back in order as
 * Object arrays.
 */
package BelriVel;

import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

/**
 * The plan of a query asked only for its columns: the select list typed from the tables' definitions, and the
 * rows given.
 */
public class SchemaPlan extends Plan {
    private final RecordSource statement;
    private final List rows;
    private Hashtable<String, TableSchema> types = new Hashtable<String, TableSchema>();
    /**
     * Starts before the first row, so the first call to next moves to index 0.
     */
    private int position = -1;

    public SchemaPlan(EngineConnection connection, RecordSource statement, List rows) {
        this.statement = statement;
        this.rows = rows;
    }

    public void setColumnTypes(Hashtable<String, TableSchema> types) {
        this.types = types;
    }

    @Override
    public ColumnInfo[] getColumns() {
        // A source that is not a QueryBody has no select items and yields no columns.
        NodeList<SourceNode> items = statement instanceof QueryBody ? ((QueryBody) statement).getSources() : new NodeList<SourceNode>();
        String table = statement.getName() == null ? "" : statement.getName().toLowerCase();
        ColumnInfo[] columns = new ColumnInfo[items.size()];
        for (int i = 0; i < columns.length; i++) {
            ColumnSet item = (ColumnSet) items.get(i);
            String name = OsUtils.defaultIfEmpty(item.getAlias(), item.getName());
            columns[i] = new ColumnInfo(i + 1, "", "", table, name, Types.VARCHAR, 0, 0, 0, 0, false, true, false, true, true, false, false, "", null, null);
            // Definitions are looked up by the lower-case table name; with several
            // case-insensitive name matches, the last one wins.
            TableSchema def = types.get(table);
            if (def != null)
                for (ColumnInfo c : def.getColumns())
                    if (c.getName().equalsIgnoreCase(item.getName()))
                        columns[i] = c.renamed(i + 1, name);
        }
        return columns;
    }

    @Override
    public boolean next() {
        return ++position < rows.size();
    }

    @Override
    public Object getValue(int index) {
        return ((Object[]) rows.get(position))[index];
    }
}
