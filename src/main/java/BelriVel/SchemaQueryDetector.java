package BelriVel;

/**
 * Tells queries that only ask for the columns of a result, such as SELECT * FROM t WHERE 1 = 0.
 */
public class SchemaQueryDetector {

    /**
     * True for a query whose WHERE is false whatever the row.
     */
    public static boolean isSchemaOnly(NativeQuery query) {
        QueryBody select = query == null ? null : query.getSelect();
        if (select == null || select.getWhere() == null)
            return false;
        QueryContext previous = new QueryContext(null, new ColumnInfo[0], null).enter();
        try {
            return Boolean.FALSE.equals(select.getWhere().test());
        } catch (RuntimeException ex) {
            return false;
        } finally {
            QueryContext.restore(previous);
        }
    }
}
