package BelriVel;

/**
 * An SQL expression node of a statement: a value, a column, a function, an operation or a condition.
 */
public abstract class DataSource extends Expression implements SqlExpression {

    public boolean hasValue() {
        return true;
    }

    public boolean isConstant() {
        return false;
    }

    @Override
    public ExprNode getValue() {
        return getType();
    }

    public ExprNode getType() {
        return ExprNode.nullValue();
    }

    /**
     * The value of the node for the current row.
     */
    public ExprNode toExprNode() {
        return getValue();
    }

    public boolean isValid() {
        return true;
    }

    protected void setOperand(DataSource operand) {
    }

    protected void copyFrom(DataSource source) {
    }
}
