package BelriVel;

/**
 * Helpers of parsed queries.
 */
public class QueryHelper {

    /**
     * Adds the joins of the chain of tables that starts at the table.
     */
    public static void collectJoins(NodeList<JoinClause> joins, Query table) {
        for (Query t = table; t != null && t.hasJoin(); t = t.getJoin().getTable())
            joins.add(t.getJoin());
    }

    /**
     * True when every table of the query is named.
     */
    public static boolean isComplete(SelectQuery query) {
        for (Query t : query.getTables())
            if (t != null && t.getName() == null && !t.hasNestedQuery())
                return false;
        return true;
    }

    /**
     * True for a query of one table without joins or nested queries.
     */
    public static boolean isSimple(SelectQuery query) {
        return query.getTables().size() <= 1 && (query.getFirstTable() == null || query.getFirstTable().isSimple());
    }
}
