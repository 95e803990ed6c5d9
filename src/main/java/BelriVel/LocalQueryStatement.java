package BelriVel;

/**
 * The statement of a query run on the cache database: a query of Table#CACHE tables, written for the cache
 * database without the #CACHE, or (with AutoCache) a statement the engine does not run itself.
 */
public class LocalQueryStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        ExecutionContext cache = BaseDialect.create(connection);
        try {
            Cursor cursor = cache.openCursor(new ExecuteRequest(query, 1));
            return new ResultCursor(cursor.getStatement().executeQuery(), cursor, cache::disconnect);
        } catch (Exception e) {
            // the rows close the cache when they are read; a query that fails closes it here
            cache.disconnect();
            throw e;
        }
    }
}
