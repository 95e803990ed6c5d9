/*
 * Evaluates IN, NOT IN and EXISTS with SQL three-valued logic. Candidates come either from a
 * literal value list or from running a subquery through SelectBuilder on the current QueryContext.
 * The left value is then compared with each candidate. Which constructor was used, shown by query
 * being null or not, picks the branch in both getValue and clone.
 */
package BelriVel;

/**
 * x [NOT] IN (values), x [NOT] IN (subquery) and EXISTS (subquery).
 */
public class ExistsNode extends ComparisonNode {
    private final ExprList<DataSource> values;
    private final QueryBody query;

    public ExistsNode(DataSource expression, ComparisonOperator operator, ExprList<DataSource> values) {
        super(expression, operator, null);
        this.values = values;
        this.query = null;
    }

    public ExistsNode(DataSource expression, ComparisonOperator operator, QueryBody query) {
        super(expression, operator, null);
        this.values = null;
        this.query = query;
    }

    public DataSource getExpression() {
        return getLeft();
    }

    public QueryBody getQuery() {
        return query;
    }

    public ExprList<DataSource> getValues() {
        return values;
    }

    @Override
    public ExprNode getValue() {
        ExprList<ExprNode> candidates = new ExprList<ExprNode>();
        if (query != null) {
            QueryContext ctx = QueryContext.current();
            try {
                // The subquery runs on the current context's connection. For EXISTS the first row
                // settles the answer; otherwise column 0 of each row becomes a candidate.
                Plan plan = SelectBuilder.evaluate(ctx.getConnection(), query, ctx);
                while (plan.next()) {
                    if (getOperator() == ComparisonOperator.EXISTS)
                        return ExprNode.trueNode();
                    candidates.add(ExprNode.of(plan.getValue(0)));
                }
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                // Checked exceptions are wrapped as IllegalArgumentException, since getValue
                // declares none. Runtime exceptions pass through unchanged.
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
            if (getOperator() == ComparisonOperator.EXISTS)
                return ExprNode.falseNode();
        } else {
            for (DataSource v : values)
                candidates.add(v.toExprNode());
        }
        ExprNode x = getLeft().toExprNode();
        // A NULL left operand gives NULL before any candidate is examined, even when the list is
        // empty.
        if (x.isNull())
            return ExprNode.nullValue();
        // A NULL candidate matters only when no match is found. For example, 2 IN (2, NULL) is
        // true, 2 IN (1, NULL) is NULL, and 2 NOT IN (1, NULL) is NULL.
        boolean unknown = false;
        for (ExprNode c : candidates) {
            if (c.isNull())
                unknown = true;
            else if (compare(x, c) == 0)
                return truth(getOperator() == ComparisonOperator.IN);
        }
        // With no match and no NULL, IN is false and NOT IN is true; an empty candidate list ends
        // up here too.
        return unknown ? ExprNode.nullValue() : truth(getOperator() != ComparisonOperator.IN);
    }

    @Override
    public Object clone() {
        // Clones the left operand and then either the subquery or each value node one by one,
        // rather than reusing the list.
        DataSource x = getLeft() == null ? null : (DataSource) getLeft().clone();
        if (query != null)
            return new ExistsNode(x, getOperator(), (QueryBody) query.clone());
        ExprList<DataSource> copy = new ExprList<DataSource>();
        for (DataSource v : values)
            copy.add((DataSource) v.clone());
        return new ExistsNode(x, getOperator(), copy);
    }
}
