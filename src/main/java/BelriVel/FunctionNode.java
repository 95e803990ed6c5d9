package BelriVel;

/**
 * An expression node of a statement's conditions or values.
 */
public abstract class FunctionNode extends ExpressionNode {

    @Override
    public void accept(AstVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    /**
     * The value of a scalar subquery is the first value of its first row, NULL when it has none.
     */
    @Override
    public ExprNode getValue() {
        if (!(this instanceof WrappedQueryExpression))
            return super.getValue();
        QueryContext ctx = QueryContext.current();
        try {
            Plan plan = SelectBuilder.evaluate(ctx.getConnection(), ((WrappedQueryExpression) this).getQuery(), ctx);
            return plan.next() ? ExprNode.of(plan.getValue(0)) : ExprNode.nullValue();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    public boolean isRowSet() {
        return false;
    }

    public boolean isTrueFor(boolean anyPos) {
        return false;
    }

    public ExprNode getTypeInfo() {
        return getValue();
    }

    public ExprNode getTypeInfo(boolean withParm) {
        return getTypeInfo();
    }
}
