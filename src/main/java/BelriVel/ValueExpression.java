package BelriVel;

/**
 * A constant of a statement.
 */
public class ValueExpression extends LiteralNode {

    public ValueExpression(ExprNode value) {
        super(value);
    }
}
