/*
 * A literal node whose clone also clones its wrapped ExprNode value.
 */
package BelriVel;

/**
 * A constant of a statement.
 */
public class ValueExpression extends LiteralNode {

    public ValueExpression(ExprNode value) {
        super(value);
    }

    @Override
    public Object clone() {
        return new ValueExpression((ExprNode) getValue().clone());
    }
}
