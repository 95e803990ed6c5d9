package BelriVel;

/** Walks the WHERE of a statement and decides, condition by condition, what goes to the server. */
public abstract class BasePushdownVisitor {
    protected EngineConnection connection;
    private PrepareResult result;

    public BasePushdownVisitor(EngineConnection connection) {
        this.connection = connection;
    }

    /** Visits the conditions of the statement's WHERE; complete when none is left to apply locally. */
    public PrepareResult prepare(PrepareContext context) throws Exception {
        // Each call starts a new result; addPostFilter writes into the one of the current call.
        result = new PrepareResult();
        ExpressionNode where = context.getStatement().getWhere();
        if (where != null)
            walk(where, new VisitState());
        // A statement without a WHERE has no post-filters, so it comes out complete.
        result.complete = result.postFilters.isEmpty();
        return result;
    }

    // AND and OR go down to their sides, NOT is applied locally, other conditions are visited.
    private void walk(DataSource node, VisitState state) {
        if (node instanceof BinaryNode && ((BinaryNode) node).getOperator() != LogicalOperator.Not) {
            walk(((BinaryNode) node).getLeft(), state);
            walk(((BinaryNode) node).getRight(), state);
        } else if (node instanceof BinaryNode) {
            // A NOT is kept locally as a whole; its operand is never visited.
            addPostFilter(node, ClauseType.Where);
        } else if (node instanceof OtherExpression) {
            // When visitOther does not take the node, the node falls back to local filtering.
            if (!visitOther((OtherExpression) node, state))
                addPostFilter(node, ClauseType.Where);
        } else {
            visit(node, state);
        }
    }

    /** Decides on a condition; by default it is applied locally. */
    protected boolean visit(DataSource node, VisitState state) {
        addPostFilter(node, ClauseType.Where);
        return false;
    }

    protected boolean visitOther(OtherExpression node, VisitState state) {
        return false;
    }

    protected Object evaluate(ComparisonNode node, Query query, String ignoreFunctions) throws ExecuteException {
        return new PushdownResult(PushdownResult.Level.None);
    }

    protected void addPostFilter(DataSource node, ClauseType clause) {
        result.postFilters.add(node);
    }
}
