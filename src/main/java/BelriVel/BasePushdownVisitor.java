package BelriVel;

/** Walks the WHERE of a statement and decides, condition by condition, what goes to the server. */
public abstract class BasePushdownVisitor {
    protected ConnectionProperties2 connection;

    public BasePushdownVisitor(ConnectionProperties2 connection) {
        this.connection = connection;
    }

    public PrepareResult prepare(PrepareContext context) throws Exception {
        throw new UnsupportedOperationException("BasePushdownVisitor.prepare: group R (spec section 7).");
    }

    protected boolean visit(DataSource node, VisitState state) {
        throw new UnsupportedOperationException("BasePushdownVisitor.visit: group R (spec section 7).");
    }

    protected boolean visitOther(OtherExpression node, VisitState state) {
        throw new UnsupportedOperationException("BasePushdownVisitor.visitOther: group R (spec section 7).");
    }

    protected Object evaluate(ComparisonNode node, Query query, String ignoreFunctions) throws ExecuteException {
        return new PushdownResult(PushdownResult.Level.None);
    }

    protected void addPostFilter(DataSource node, ClauseType clause) {
        throw new UnsupportedOperationException("BasePushdownVisitor.addPostFilter: group R (spec section 7).");
    }
}
