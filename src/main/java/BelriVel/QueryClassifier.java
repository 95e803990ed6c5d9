package BelriVel;

/**
 * Tells the kinds of queries apart.
 */
public class QueryClassifier {

    /**
     * True for SELECT SCOPE_IDENTITY() without a table.
     */
    public static boolean isScopeIdentity(NativeQuery query) {
        QueryBody select = query.getSelect();
        if (!(select instanceof SelectQuery) || select.getFirstTable() != null || select.getSources().size() != 1)
            return false;
        Object item = select.getSources().get(0);
        if (item instanceof ColumnExpression && ((ColumnExpression) item).getExpression() != null)
            item = ((ColumnExpression) item).getExpression();
        return item instanceof NamedFunction && ((NamedFunction) item).getName().equalsIgnoreCase("SCOPE_IDENTITY");
    }

    /**
     * True for a query of the driver's system tables, sys_*.
     */
    public static boolean isMetaCommand(String name) {
        return name.toLowerCase().startsWith("sys_");
    }

    public static boolean isShowCommand(String name) {
        return name.equalsIgnoreCase("SHOW");
    }
}
