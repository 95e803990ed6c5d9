package BelriVel;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The context expressions are evaluated in: the columns of the rows a query reads, the current row, the values
 * of the aggregates of the current group, and the context of the enclosing query.
 */
public class QueryContext {
    /**
     * One context per thread. enter and restore bracket an evaluation, so a subquery sees its own
     * context and the enclosing one comes back afterwards.
     */
    private static final ThreadLocal<QueryContext> CURRENT = new ThreadLocal<QueryContext>();

    private final EngineConnection connection;
    private final ColumnInfo[] columns;
    private final QueryContext outer;
    private Object[] row;
    /**
     * Keyed by identity, so two equal aggregate calls at different places in the query are
     * separate keys.
     */
    private Map<NamedFunction, ExprNode> aggregates = new IdentityHashMap<NamedFunction, ExprNode>();

    /**
     * @param columns the columns of the rows, each of the table of its alias
     */
    public QueryContext(EngineConnection connection, ColumnInfo[] columns, QueryContext outer) {
        this.connection = connection;
        this.columns = columns;
        this.outer = outer;
    }

    public static QueryContext current() {
        QueryContext ctx = CURRENT.get();
        // With no context entered, an empty one is returned and not stored. Any column lookup in
        // it fails.
        return ctx == null ? new QueryContext(null, new ColumnInfo[0], null) : ctx;
    }

    /**
     * Makes this the context of evaluations on this thread; returns the one it replaces, for {@link #restore}.
     */
    public QueryContext enter() {
        QueryContext previous = CURRENT.get();
        CURRENT.set(this);
        return previous;
    }

    public static void restore(QueryContext previous) {
        CURRENT.set(previous);
    }

    public EngineConnection getConnection() {
        return connection;
    }

    public QueryContext getOuter() {
        return outer;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }

    public void setRow(Object[] row) {
        this.row = row;
    }

    public void setAggregates(Map<NamedFunction, ExprNode> aggregates) {
        this.aggregates = aggregates;
    }

    public ExprNode getAggregate(NamedFunction f) {
        ExprNode v = aggregates.get(f);
        if (v == null)
            throw new IllegalArgumentException(SqlMessages.format("The aggregate [{0}] cannot be used here.", f.getName()));
        return v;
    }

    /**
     * The index of the column of that name, of the table of that alias when one is given; -1 when there is none.
     */
    public int indexOf(String table, String name) {
        int found = -1;
        for (int i = 0; i < columns.length; i++) {
            // Names and aliases match ignoring case. With no alias, a name found in two tables is
            // ambiguous.
            if (columns[i].getName().equalsIgnoreCase(name) && (table == null || table.equalsIgnoreCase(columns[i].getTable()))) {
                // A second match throws rather than picking the first, even when an alias is
                // given.
                if (found >= 0)
                    throw new IllegalArgumentException(SqlMessages.format("The column name [{0}] is ambiguous.", name));
                found = i;
            }
        }
        return found;
    }

    public ExprNode getValue(String table, String name) {
        int i = indexOf(table, name);
        if (i < 0) {
            // A name not found here is tried in the enclosing query, so a subquery can read the
            // outer row.
            if (outer != null)
                return outer.getValue(table, name);
            throw new IllegalArgumentException(SqlMessages.format("Invalid column name [{0}].", table == null ? name : table + "." + name));
        }
        // The column is known, but no current row has been set.
        if (row == null)
            throw new IllegalStateException(SqlMessages.format("The column [{0}] has no value here.", name));
        return ExprNode.of(row[i]);
    }
}
