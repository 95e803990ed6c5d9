package BelriVel;

/**
 * An ORDER BY item of a query: an expression and its direction.
 */
public class SelectColumn extends ColumnSet {
    private final DataSource expression;
    private final SortDirection direction;

    public SelectColumn(DataSource expression, SortDirection direction) {
        super(expression instanceof ColumnSet ? ((ColumnSet) expression).getName() : null, null, false);
        this.expression = expression;
        this.direction = direction;
    }

    public DataSource getExpression() {
        return expression;
    }

    public SortDirection getDirection() {
        return direction;
    }

    /**
     * The name of the column sorted by, or null for an expression.
     */
    public String getFieldName() {
        return name;
    }

    @Override
    public ExprNode getValue() {
        return expression.toExprNode();
    }

    @Override
    public void accept(AstVisitor visitor) throws Exception {
        if (expression instanceof SourceNode)
            ((SourceNode) expression).accept(visitor);
    }

    @Override
    public Object clone() {
        return new SortKey((DataSource) expression.clone(), direction);
    }
}
