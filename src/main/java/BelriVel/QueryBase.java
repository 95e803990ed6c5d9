package BelriVel;

/**
 * The base of statements that query one table through the connection's query provider.
 */
public abstract class QueryBase extends BaseStatement {
    protected Query primaryTable;

    public void init() throws Exception {
    }

    protected void initFilter() throws Exception {
    }

    protected void initColumns() throws Exception {
        primaryTable = query == null || query.getSelect() == null ? null : query.getSelect().getFirstTable();
    }

    @Override
    protected void prepare() throws Exception {
        init();
    }

    public TableReference getTableReference() {
        return primaryTable;
    }

    public QueryProvider getProvider() {
        return new QueryProvider(connection);
    }

    /**
     * The most rows the query returns, 0 for no limit.
     */
    public int getMaxSize() {
        LimitExpression limit = query == null || query.getSelect() == null ? null : query.getSelect().getLimit();
        return limit == null || limit.getRowCount() < 0 ? 0 : limit.getRowCount();
    }

    @Override
    public Plan createPlan() throws Exception {
        return executeQuery();
    }

    protected abstract Plan executeQuery() throws Exception;
}
