package BelriVel;

/**
 * A comparison of two values: the parser's ComparisonNode, or one the Graph URL builder writes with a value it
 * adjusted; modifier and options are kept for the callers that give them.
 */
public class ComparisonExpression extends FunctionNode implements Comparison {
    protected final DataSource left;
    protected final ComparisonOperator operator;
    protected final DataSource right;
    private final Object modifier;
    private final Object options;

    public ComparisonExpression(DataSource left, ComparisonOperator operator, Object modifier, DataSource right, Object options) {
        this.left = left;
        this.operator = operator;
        this.right = right;
        this.modifier = modifier;
        this.options = options;
    }

    public DataSource getLeft() {
        return left;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public DataSource getRight() {
        return right;
    }

    public Object getModifier() {
        return modifier;
    }

    public Object getOptions() {
        return options;
    }

    @Override
    public Object clone() {
        return new ComparisonExpression((DataSource) left.clone(), operator, modifier, right == null ? null : (DataSource) right.clone(), options);
    }
}
