package BelriVel;

/**
 * The base of SQL expressions: a node that evaluates to a value for the current row of its query.
 */
public abstract class Expression implements Cloneable2 {

    public boolean isEvaluable() {
        return true;
    }

    public ExprNode getValue() {
        return ExprNode.nullValue();
    }

    protected void setParent(Expression parent) {
    }

    public abstract Object clone();
}
